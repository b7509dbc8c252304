/*
 * Keeps listeners in a singly linked list with a volatile head: add and remove are synchronized,
 * while a reader walks from getRoot through getNext without taking the lock. add appends at the
 * tail and drops a value already present by identity (==, not equals). remove unlinks the first
 * identical node but leaves that node's next link in place, so a walk standing on it still reaches
 * the rest of the list.
 */
package com.velvovik.sdk.base;

/**
 * Listener list whose nodes keep their link on removal,
 * so a listener may be removed while the list is being delivered.
 */
public final class CASEvent<T> {
    private volatile Node<T> root;

    public Node<T> getRoot() {
        return root;
    }

    public synchronized void add(T value) {
        Node<T> node = new Node<>(value);
        if (root == null) {
            root = node;
            return;
        }
        Node<T> last = root;
        while (true) {
            if (last.value == value) return;
            if (last.next == null) break;
            last = last.next;
        }
        last.next = node;
    }

    public synchronized boolean remove(T value) {
        Node<T> prev = null;
        for (Node<T> node = root; node != null; node = node.next) {
            if (node.value == value) {
                if (prev == null) root = node.next;
                else prev.next = node.next;
                return true;
            }
            prev = node;
        }
        return false;
    }

    public static final class Node<T> {
        private final T value;
        private volatile Node<T> next;

        Node(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public Node<T> getNext() {
            return next;
        }
    }
}
