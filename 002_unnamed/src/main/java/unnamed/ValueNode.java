/*
 * Typed value holding one object behind casting accessors; callers must use the accessor that
 * matches the stored type, or the cast throws ClassCastException.
 */
package unnamed;

public final class ValueNode extends TypedValue {
	private Object value;
	
	public ValueNode(int type, Object value) {
		super(type);
		this.value = value;
	}
	
	public final String getString() {
		return (String) value;
	}

	public final String[] getStrings() {
		return (String[]) value;
	}

	public final DataBlock getObject() {
		return (DataBlock) value;
	}

	public final TypedValue[] getValues() {
		return (TypedValue[]) value;
	}
}
