/*
 * Picks random elements, either uniformly from arrays and lists or by weight through PowerArray,
 * all drawing from one shared static Random. PowerArray keeps a weight per element, update() turns
 * the weights into cumulative sums, and get() binary-searches a random draw against those sums.
 */
package com.fast.tool;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class RandomStrategy
{

    private static Random _rand = new Random(System.nanoTime());

    /**
     * Reseeding makes later draws from every method here repeat for the same seed.
     */
    public static void setSeed(long seed)
    {
        _rand.setSeed(seed);
    }

    public static <T> T rand(T... array)
    {
        if (array.length == 0)
            return null;
        return array[_rand.nextInt(array.length)];
    }

    public static <T> T rand(List<T> list)
    {
        if (list.size() == 0)
            return null;
        return list.get(_rand.nextInt(list.size()));
    }

    /**
     * max must be positive, or Random.nextInt throws.
     */
    public static int rand(int max)
    {
        return _rand.nextInt(max);
    }

    public static int randInt(int min, int max)
    {
        // Both ends are inclusive: min 3 and max 5 draw nextInt(3), which gives 0..2, and return
        // 3..5.
        return min + _rand.nextInt(max - min + 1);
    }

    public static class PowerArray<T>
    {
        private T[] _array;
        private int[] _powers;
        private int[] _updates;

        private int _max;

        /**
         * Weights start at def and are replaced for PowerProvider elements; update() must run
         * before get(), because _max stays 0 until then and nextInt(0) throws.
         */
        public PowerArray(int def, T[] array)
        {
            _array = array;
            _powers = new int[array.length];
            _updates = new int[array.length + 1];
            Arrays.fill(_powers, def);
            for (int i = 0; i < array.length; i++)
            {
                if (array[i] instanceof PowerProvider)
                    power(i, ((PowerProvider) array[i]).power());
            }
        }

        public void power(int index, int power)
        {
            _powers[index] = power;
        }

        /**
         * Weights [2,0,3] give cumulative sums [0,2,2,5] and _max 5; draws 0 and 1 pick index 0,
         * draws 2 to 4 pick index 2, and the zero-weight index 1 is never chosen. Call again after
         * power().
         */
        public final void update()
        {
            _updates[0] = 0;
            for (int i = 0; i < _powers.length; i++)
            {
                _updates[i + 1] = _updates[i] + _powers[i];
            }
            _max = _updates[_updates.length - 1];
        }

        final int[] updates()
        {
            return _updates;
        }

        public final T get()
        {
            return _array[search(_rand.nextInt(_max))];
        }

        // binary search over the cumulative weights for the slot containing r
        final int search(int r)
        {
            int end = _updates.length - 2;
            int start = 0;
            int index = (end + start) / 2;
            // Stops once updates[index] <= r < updates[index+1]; for r=3 over [0,2,2,5], index 1
            // fails, start moves to 2 and index 2 is returned.
            while (_updates[index] > r || _updates[index + 1] <= r)
            {
                if (_updates[index] > r)
                    end = index - 1;
                else if (_updates[index + 1] <= r)
                    start = index + 1;
                index = (end + start) / 2;
            }
            return index;
        }
    }

    public static <T> PowerArray<T> array(int def, T[] array)
    {
        return new PowerArray<>(def, array);
    }

    public static <T> PowerArray<T> array(T[] array)
    {
        return new PowerArray<>(1, array);
    }
}
