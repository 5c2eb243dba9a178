/* Stands in for the support library's Pools (not served): the members Glide calls. */
package android.support.v4.util;

import java.util.ArrayDeque;

public final class Pools {
    public interface Pool<T> {
        T acquire();

        boolean release(T instance);
    }

    public static class SimplePool<T> implements Pool<T> {
        private final ArrayDeque<T> pool = new ArrayDeque<>();
        private final int maxPoolSize;

        public SimplePool(int maxPoolSize) {
            this.maxPoolSize = maxPoolSize;
        }

        public T acquire() {
            return pool.poll();
        }

        /**
         * Unlike the support library, which throws for an instance already in the pool, this stub
         * accepts a duplicate.
         */
        public boolean release(T instance) {
            return pool.size() < maxPoolSize && pool.add(instance);
        }
    }

    public static class SynchronizedPool<T> extends SimplePool<T> {
        public SynchronizedPool(int maxPoolSize) {
            super(maxPoolSize);
        }

        public synchronized T acquire() {
            return super.acquire();
        }

        public synchronized boolean release(T instance) {
            return super.release(instance);
        }
    }
}
