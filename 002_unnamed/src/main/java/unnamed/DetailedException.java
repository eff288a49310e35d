/*
 * An ErrorCodeException that also carries a Labeled detail, which both constructors store in a
 * public field.
 */
package unnamed;

public final class DetailedException extends ErrorCodeException
{

    public DetailedException(int code, String s, Labeled labeled)
    {
        super(code, s);
        detail = labeled;
    }

    public DetailedException(int code, Labeled labeled)
    {
        super(code);
        detail = labeled;
    }

    public Labeled detail;
}
