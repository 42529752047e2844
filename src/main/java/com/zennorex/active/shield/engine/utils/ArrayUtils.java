package com.zennorex.active.shield.engine.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayUtils {

    /**
     * Split array into pieces of at most {@code chunkSize} elements.
     * @param array large array
     * @param chunkSize maximum size of chunk
     * @param <T>   generic type
     * @return list of chunks. every chunk has maximum {@code chunkSize} length
     */
    public static <T> List<T[]> SplitArray(T[] array, int chunkSize) {
        List<T[]> list = new ArrayList<T[]>();

        // A null or empty input gives an empty list, not null.
        if ((array == null) || (array.length == 0))
            return list;

        // p counts copied elements, ep is the start of the next chunk
        for (int p = 0,ep = 0; p<array.length;) {

            // The last chunk takes whatever remains: 10 elements with chunkSize 4 give chunks of
            // 4, 4 and 2. chunkSize must be positive for the loop to advance.
            int nextPartitionEnd =
                    ep + Math.min(chunkSize, array.length - ep);

            T[] chunk = Arrays.copyOfRange(array, ep, nextPartitionEnd);
            list.add(chunk);

            p+=chunk.length;
            ep=nextPartitionEnd;
        }

        return list;
    }
}
