package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

// Growable array of objects
public final class ObjectVector {
    static {
        // Builds one instance when the class loads. The result is discarded.
        new ObjectVector();
    }

    // Elements stored inside the vector
    public Object[] elements;

    // Amount of elements in the vector
    public int count;

    {
        this.count = 0;
    }

    // Creates an empty vector
    public ObjectVector() {
        super();

        // Empty vectors share one empty array. The first add() then replaces it, growing to 8.
        this.elements = StringUtils.EMPTY_OBJECTS;
    }

    // Creates a vector with the given initial capacity
    public ObjectVector(int initialElements) {
        super();

        this.elements = ((initialElements == 0) ? StringUtils.EMPTY_OBJECTS : (new Object[initialElements]));
    }

    // Fills the vector with contents copied from another one
    public ObjectVector(ObjectVector vector) {
        // Copies only the filled part, so the new vector's capacity equals the source count.
        this(vector.elements, 0, vector.count);
    }

    // Creates the vector and copies objects from
    // specified array at given offset and length
    private ObjectVector(Object[] items, int offset, int length) {
        super();

        // Empty vectors share the common empty array
        Object[] newElements;

        if (length != 0) {
            // Allocate memory for new element list
            newElements = new Object[length];

            // Copy the elements
            System.arraycopy(items, offset, newElements, 0, length);
        } else {
            newElements = StringUtils.EMPTY_OBJECTS;
        }

        // Assign the element array and element count
        this.elements = newElements;
        this.count = length;
    }

    // Reallocates vector elements to new size
    private void grow(int newSize) {
        Object[] expandedElements = new Object[newSize];

        // If newSize is smaller than count, arraycopy throws. Only trimToSize shrinks, and it
        // passes exactly count.
        System.arraycopy(elements, 0, expandedElements, 0, count);

        elements = expandedElements;
    }

    // Ensures that the vector is big enough to store given
    // amount of objects; reallocates it if necessary
    public final void ensureCapacity(int newCapacity) {
        Object[] elements = this.elements;

        if (newCapacity > elements.length) {
            grow(newCapacity);
        }
    }

    // Removes unfilled space from the vector
    public final void trimToSize() {
        int count = this.count;

        // Shrink only when actually needed
        if (count != this.elements.length) {
            // Crop down the vector
            grow(count);
        }
    }

    // Appends an object at the current end of vector,
    // expanding the vector size if necessary
    public final void add(Object object) {
        Object[] elements = this.elements;
        int length = elements.length;

        // Expand the vector if needed
        if (count == length) {
            // Capacity grows 0 to 8, then doubles: 8, 16, 32, and so on.
            grow((length == 0) ? 8 : (length << 1));
        }

        // Store object to the current end of vector
        this.elements[count++] = object;
    }

    // Inserts an object at specified index,
    // and shifts all vector objects to the right
    public final void insert(int index, Object item) {
        int count = this.count;

        // Throw an error if needed
        if (index < 0 || index > count) {
            throw new IndexOutOfBoundsException();
        }

        Object[] elements = this.elements;
        int length = elements.length;

        if (count == length) {
            // Expand the vector if it is full
            grow((length == 0) ? 8 : (length << 1));
        }

        // elements[index] is copied to elements[index + 1]
        System.arraycopy(this.elements, index, this.elements, index + 1, count - index);
        // Store the inserted element to the array
        this.elements[index] = item;
        // Bump up the element count
        this.count++;
    }

    // Starting from the current vector end, appends all elements
    // from the given enumeration to the vector
    public final boolean addEnumeration(Enumeration objects) {
        boolean added = false;

        // Process all elements from enumeration, one by one
        while (objects.hasMoreElements()) {
            add(objects.nextElement());
            added = true;
        }

        return added;
    }

    // Appends an array of objects from given array, starting with
    // given offset and having specified amount of elements
    private boolean appendArray(Object[] items, int offset, int count) {
        if (count != 0) {
            Object[] elements = this.elements;
            int newCount = this.count + count;
            int length = elements.length;

            if (newCount > length) {
                // Double the length, or grow further if that is not enough
                int newCapacity = ((newCount > (length << 1)) ? newCount : (length << 1));

                // Expand this instance as needed
                grow(newCapacity);
            }

            System.arraycopy(items, offset, this.elements, this.count, count);

            // Increase the element count and return
            this.count = newCount;

            return true;
        }

        return false;
    }

    // Appends the entire vector to the current end of this vector
    public final boolean addAll(ObjectVector other) {
        return appendArray(other.elements, 0, other.count);
    }

    // Appends all of the elements from specified vector,
    // starting at the current vector end
    public final boolean addAllFrom(ObjectVector other) {
        // The argument type already guarantees ObjectVector, so this branch always takes the
        // addAll path.
        if (other instanceof ObjectVector) {
            return addAll((ObjectVector) other);
        }
        return addEnumeration(other.elements());
    }

    // Gets the object at specified index
    public final Object get(int index) {
        // Only the upper bound is checked. A negative index fails through the array access.
        if (index >= count) {
            throw new IndexOutOfBoundsException();
        }

        return elements[index];
    }

    // Returns the object located at the current end of the list
    public final Object last() {
        int count = this.count;

        if (count <= 0) {
            throw new NoSuchElementException();
        }

        return elements[count - 1];
    }

    // Stores a new object at the specified index,
    // returning the old object at that location
    public final Object set(int index, Object item) {
        Object[] elements = this.elements;
        Object object = get(index);

        elements[index] = item;
        return object;
    }

    // Finds the first occurrence of the object inside
    // the vector. If the object is not found, -1 is returned
    public final int indexOf(Object object) {
        int count = this.count;
        Object[] elements = this.elements;

        if (object == null) {
            for (int i = 0; i < count; i++) {
                if (elements[i] == null) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < count; i++) {
                if (object.equals(elements[i])) {
                    return i;
                }
            }
        }

        return -1;
    }

    // Finds the first occurrence of the object (by identity) inside
    // the vector. If the object is not found, -1 is returned
    public final int identityIndexOf(Object object) {
        int count = this.count;
        Object[] elements = this.elements;

        for (int i = 0; i < count; i++) {
            if (object == elements[i]) {
                return i;
            }
        }

        return -1;
    }

    // Checks whether the vector contains given object
    public final boolean contains(Object object) { return (indexOf(object) >= 0); }

    // Checks whether the vector contains given object (by identity)
    public final boolean containsIdentity(Object object) { return (identityIndexOf(object) >= 0); }

    // Removes an element from specified index,
    // having shifted all objects from the right hand side
    public final Object removeAt(int index) {
        Object[] elements = this.elements;
        Object toReturn = get(index);

        // elements[index + 1] will be located to elements[index]
        System.arraycopy(elements, index + 1, elements, index, count - (index + 1));
        // Subtract one from the element count
        // and clear the current end element
        elements[--count] = null;

        return toReturn;
    }

    // Removes the first occurrence of the object from the vector
    public final boolean remove(Object object) {
        int index = indexOf(object);

        // Check whether the object was found
        if (index == -1) {
            return false;
        }

        // Remove the object at that location
        removeAt(index);

        return true;
    }

    // Removes the first occurrence of the object (by checking identity)
    // from the vector
    public final boolean removeIdentity(Object object) {
        int index = identityIndexOf(object);

        // Check whether the object was found
        if (index == -1) {
            return false;
        }

        // Remove the object at that location
        removeAt(index);

        return true;
    }

    // Removes all objects from the vector
    public final void clear() {
        int count = this.count;
        Object[] elements = this.elements;

        // Capacity is kept. Only filled slots are cleared.
        for (int i = 0; i < count; i++) {
            elements[i] = null;
        }

        this.count = 0;
    }

    // Creates a copy of all objects held in the vector
    public final Object[] toArray() {
        Object[] destination = new Object[count];

        copyInto(destination);

        return destination;
    }

    // Copies vector elements to specified object array
    public final void copyInto(Object[] destination) {
        // The destination must hold at least count elements. Slots past count are left untouched.
        System.arraycopy(elements, 0, destination, 0, count);
    }

    // Creates a shallow copy of this vector
    public final ObjectVector copy() { return (new ObjectVector(this)); }

    // Checks whether this vector is empty
    public final boolean isEmpty() { return (count == 0); }

    // Returns the current element count
    public final int size() { return count; }

    // Compares this vector against specified object,
    // and checks for type and member equality
    public final boolean equals(Object object) {
        if (!(object instanceof ObjectVector)) {
            return false;
        }

        ObjectVector other = (ObjectVector) object;
        int count = this.count;

        // Quick size check
        if (count != other.count) {
            return false;
        }

        Object[] ourElements = this.elements;
        Object[] theirElements = other.elements;

        for (int i = 0; i < count; i++) {
            Object obj1 = ourElements[i];
            Object obj2 = theirElements[i];

            // A null element only equals another null element
            if (obj1 == null) {
                if (obj2 != null) {
                    return false;
                }
            } else if (!obj1.equals(obj2)) {
                return false;
            }
        }

        return true;
    }

    // Calculates the hash code over the stored elements
    public final int hashCode() { return StringUtils.arrayHashCodeN(elements, count); }

    // Creates an enumeration for the elements in the vector,
    // starting with the element at 0 index and ending at the
    // last (count - 1) element
    public final Enumeration elements() {
        final ObjectVector owner = this;
        // The enumeration reads the live vector. Changes made while iterating show up, or can
        // cause skipped elements, and there is no fail-fast check.
        return (new Enumeration() {
            {
                this.index = 0;
            }
            private int index;

            // Returns whether there are any more elements left
            public final boolean hasMoreElements() {
                if (index < owner.count) {
                    return true;
                }

                return false;
            }

            // Gets the next element at the current element index,
            // and adds one to that index
            public final Object nextElement() {
                if (index >= owner.count) {
                    throw new NoSuchElementException();
                }
                Object element = getArray(owner)[index++];
                return element;
            }
        });
    }

    // Returns the backing array of the given vector
    public static Object[] getArray(ObjectVector vector) { return vector.elements; }

}
