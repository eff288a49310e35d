/*
 * Thread-safe FIFO queue of objects kept in a growable ring array, with blocking and non-blocking
 * removal, indexed reads and indexed removal. Every public method is synchronized on the buffer.
 * head marks the oldest element, tail marks the next free slot, and equal indexes mean the buffer
 * is empty. put doubles the array as soon as it fills and wakes threads waiting in take.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class CircularBuffer {
    private Object[] elements;
    private int tail;
    private int head;

    public CircularBuffer() {
        this(4);
    }

    public CircularBuffer(int capacity) {
        // One slot beyond capacity, since equal head and tail must mean empty; capacity 4 gives 5
        // slots, and the fifth put triggers growth to 10.
        elements = new Object[capacity + 1];
    }

    public final synchronized void put(Object item) {
        elements[tail] = item;
        tail++;
        if (tail == elements.length) {
            tail = 0;
        }
        // The array is full, so it is unrolled into one twice as long starting at index 0. With
        // length 5 and head 2, slots 2..4 go to 0..2, slots 0..1 go to 3..4, and tail becomes 5.
        if (tail == head) {
            Object[] grown = new Object[2 * elements.length];
            System.arraycopy(elements, head, grown, 0, elements.length - head);
            System.arraycopy(elements, 0, grown, elements.length - head, head);
            head = 0;
            tail = elements.length;
            elements = grown;
        }
        notifyAll();
    }

    private Object removeHead() {
        Object result = elements[head];
        // Clearing the slot drops the buffer's reference to the removed object.
        elements[head] = null;
        head++;
        if (head == elements.length) {
            head = 0;
        }
        return result;
    }

    public final synchronized Object take() throws InterruptedException {
        // A loop rather than an if, because another taker may empty the buffer before this thread
        // reacquires the lock.
        while (tail == head) {
            wait();
        }
        return removeHead();
    }

    public final synchronized Object remove() {
        if (tail == head) {
            throw new NoSuchElementException();
        }
        return removeHead();
    }

    public final synchronized Object poll() {
        if (tail == head) {
            return null;
        }
        return removeHead();
    }

    public final synchronized Object peek() {
        if (tail == head) {
            return null;
        }
        return elements[head];
    }

    /**
     * Counts from head and wraps past the array end; with length 8, head 6 and index 3 the result
     * is slot 1. Indexes outside 0..size-1 throw.
     */
    private int toPhysicalIndex(int logicalIndex) {
        if (logicalIndex < 0 || logicalIndex >= size()) {
            throw new IndexOutOfBoundsException();
        }
        int physicalIndex = head + logicalIndex;
        if (physicalIndex >= elements.length) {
            return physicalIndex - elements.length;
        }
        return physicalIndex;
    }

    public final synchronized Object get(int logicalIndex) {
        int physicalIndex = toPhysicalIndex(logicalIndex);
        return elements[physicalIndex];
    }

    public final synchronized Object removeAt(int logicalIndex) {
        int physicalIndex = toPhysicalIndex(logicalIndex);
        Object removed = elements[physicalIndex];

        // Close the gap by shifting either the part before or the part after the removed slot
        if (head <= physicalIndex && (tail <= physicalIndex && tail != 0 || 2 * physicalIndex < tail + head)) {
            System.arraycopy(elements, head, elements, head + 1, physicalIndex - head);
            elements[head] = null;
            head++;
            if (head == elements.length) {
                head = 0;
            }
        } else {
            tail--;
            if (tail < 0) {
                tail += elements.length;
            }
            System.arraycopy(elements, physicalIndex + 1, elements, physicalIndex, tail - physicalIndex);
            elements[tail] = null;
        }
        return removed;
    }

    public final synchronized boolean isEmpty() {
        return tail == head;
    }

    public final synchronized int size() {
        int diff = tail - head;
        if (diff < 0) {
            diff += elements.length;
        }
        return diff;
    }
}
