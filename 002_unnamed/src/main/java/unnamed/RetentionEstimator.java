/*
 * Picks cached tracks in cache 2 for deletion until a requested byte total and a minimum member
 * count are met, then passes them to RecordStoreBase.deleteTracks and returns its result.
 * computeFor derives the minimum count from the number of tracks. select deletes everything from
 * getAllIdsSorted if that alone covers the size; otherwise it adds low-scoring members and then
 * higher score groups in comparator order. A score is a weight from the member's rank plus two
 * piecewise-linear curves over the time since creation and since last access.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class RetentionEstimator {
    /**
     * Parallel tables indexed by bucket: each value is the curve at a bucket's start, and each
     * delta is added per unit of offset into that bucket.
     */
    private static final float[] decayValues = {1.2F, 0.8822092F, 0.6485776F, 0.47681758F, 0.35054404F, 0.257711F, 0.1894625F, 0.13928796F, 0.10240094F, 0.05534579F, 0.02991337F, 0.01616762F, 0.00873829F, 0.00255263F, 0.00074567F, 0.00021783F, 6.363E-5F, 5.43E-6F, 4.6E-7F, 4.0E-8F, 0.0F};
    private static final float[] decayDeltas = {-7.7585646E-5F, -5.7038975E-5F, -4.193359E-5F, -3.0828498E-5F, -2.266432E-5F, -1.6662227E-5F, -1.2249642E-5F, -9.005622E-6F, -5.744036E-6F, -3.104544E-6F, -1.677948E-6F, -9.069E-7F, -3.77543E-7F, -1.10288E-7F, -3.2217E-8F, -9.411E-9F, -1.776E-9F, -1.52E-10F, -1.3E-11F, -1.0E-12F, 0.0F};
    /**
     * Second curve with the same layout, applied to the time since last access.
     */
    private static final float[] longValues = {0.8F, 0.5881395F, 0.43238503F, 0.3178784F, 0.23369603F, 0.17180732F, 0.12630834F, 0.09285865F, 0.06826729F, 0.0368972F, 0.01994224F, 0.01077841F, 0.00582553F, 0.00170175F, 0.00049712F, 0.00014522F, 4.242E-5F, 3.62E-6F, 3.1E-7F, 3.0E-8F, 0.0F};
    private static final float[] longDeltas = {-5.1723764E-5F, -3.8025984E-5F, -2.7955726E-5F, -2.0552334E-5F, -1.5109548E-5F, -1.1108152E-5F, -8.166428E-6F, -6.003748E-6F, -3.829358E-6F, -2.069696E-6F, -1.118632E-6F, -6.046E-7F, -2.51695E-7F, -7.3525E-8F, -2.1478E-8F, -6.274E-9F, -1.184E-9F, -1.01E-10F, -9.0E-12F, -1.0E-12F, 0.0F};
    private static RetentionEstimator instance;

    private RetentionEstimator() {
    }

    /**
     * Created lazily; synchronized so concurrent first calls get the same instance.
     */
    public synchronized static RetentionEstimator getInstance() {
        if (instance == null) {
            instance = new RetentionEstimator();
        }
        return instance;
    }

    /**
     * Rank -1 weighs -2, 5 weighs 1, 4 weighs 0.5, and every other rank 0.
     */
    private static float actionWeight(int i) {
        if (i == -1) {
            return -2.0F;
        } else if (i == 5) {
            return 1.0F;
        } else {
            if (i == 4) {
                return 0.5F;
            }
            return 0.0F;
        }
    }

    /**
     * Maps a count of 1024-unit steps to a bucket, and buckets widen as the count grows: 4 steps
     * each below 32, 8 below 64, 16 below 128 and 32 below 256, while 256 or more gives 21.
     * Example: 40960 gives i=40, so bucket 4+5=9.
     */
    private static int bucketIndex(long value) {
        int i = (int) (value >> 10);
        if (i == 0) {
            return 0;
        } else if (i < 32) {
            return i >> 2;
        } else if (i < 64) {
            return 4 + (i >> 3);
        } else if (i < 128) {
            return 8 + (i >> 4);
        } else if (i < 256) {
            return 12 + (i >> 5);
        } else {
            return 21;
        }
    }

    private float shortTermDecay(long age) {
        return interpolate(age, decayValues, decayDeltas);
    }

    private float longTermDecay(long age) {
        return interpolate(age, longValues, longDeltas);
    }

    /**
     * Creation age always contributes; the access term is skipped only when accessTime is
     * negative. Both ages are taken from the current time at the call.
     */
    private float scoreOf(MemberInfo memberInfo) {
        long now = System.currentTimeMillis();
        long accessTime = memberInfo.accessTime;
        long createdTime = memberInfo.createdTime;
        byte rank = memberInfo.rank;
        float score = actionWeight(rank) + shortTermDecay(now - createdTime);
        if (accessTime >= 0L) {
            score += longTermDecay(now - accessTime);
        }
        return score;
    }

    /**
     * Inverse of bucketIndex, giving the first step of a bucket in 1024 units. Example: bucket 9
     * gives (9-4)<<3 = 40, matching the example above.
     */
    private static long decayShift(long bucket) {
        if (bucket < 8L) {
            return bucket << 2;
        } else if (bucket < 12L) {
            return (bucket - 4L) << 3;
        } else if (bucket < 16L) {
            return (bucket - 8L) << 4;
        } else {
            return (bucket - 12L) << 5;
        }
    }

    /**
     * Ages in milliseconds are shifted right by 16, so ages of zero or less, and anything under
     * 65536 ms, use entry 0 with offset 0. Otherwise offset is the distance from the bucket start
     * in the shifted unit. Example: shifted 41060 falls in bucket 9, which starts at 40960, so the
     * result is values[9] + 100*deltas[9].
     */
    private float interpolate(long age, float[] values, float[] deltas) {
        long shifted = 0L;
        if (age > 0L) {
            shifted = age >> 16;
        }
        long offset;
        int index;
        if (shifted == 0L) {
            offset = 0L;
            index = 0;
        } else {
            int bucketIndex = bucketIndex(shifted);
            if (bucketIndex > 20) {
                // Bucket 21 lies past the tables and contributes nothing.
                return 0.0F;
            }
            index = bucketIndex;
            offset = shifted - (decayShift(bucketIndex) << 10);
        }
        return values[index] + (((float) offset) * deltas[index]);
    }

    /**
     * Score bands: below 0 gives 0, below 0.5 gives 1, below 0.8 gives 2, below 1.2 gives 3, else
     * 4; select takes bands 0 and 1 outright.
     */
    private static int rangeBucket(float f) {
        if (f < 0.0F) {
            return 0;
        } else if (f < 0.5) {
            return 1;
        } else if (f < 0.8) {
            return 2;
        } else if (f < 1.2) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * Deletes the chosen members in ascending id order and returns the bytes freed; their records
     * are kept and marked for download again.
     */
    private static long toSortedList(IntHashMap intHashMap) {
        RecordStoreBase cache = (RecordStoreBase) CacheManager.getOrCreateCache(2);
        IntList intList = new IntList(intHashMap.keyArray());
        Sorter.sortIntList(intList);
        ObjectVector objectVector = new ObjectVector(intList.size);
        for (int i = 0; i < intList.size; i++) {
            objectVector.add((Labeled) intHashMap.getValue2(intList.get(i)));
        }
        return cache.deleteTracks(objectVector, true, false);
    }

    private long select(long minSize, int minCount) {
        long totalSize = 0L;
        RecordStoreBase cache = (RecordStoreBase) CacheManager.getOrCreateCache(2);
        int[] ids = cache.getAllIdsSorted();
        IntHashMap intHashMap = new IntHashMap(ids.length);
        // First pass: members that fail to load are skipped through the caught ErrorCodeException
        // and add nothing to totalSize.
        for (int index = 0; index < ids.length; index++) {
            int id = ids[index];
            try {
                MemberInfo member = cache.getTrack(id, true);
                totalSize += cache.cacheFileSize(member);
                intHashMap.put(id, member);
            } catch (ErrorCodeException e) {
            }
        }
        // If these alone reach minSize they are all deleted; minCount is not checked here.
        if (totalSize >= minSize) {
            return toSortedList(intHashMap);
        }
        // Members in band 2 or higher are grouped by exact score, so groups can be taken later in
        // score order.
        Hashtable hashtable = new Hashtable();
        int[] ids2 = cache.getIds();
        boolean done = false;
        for (int index = 0; index < ids2.length; index++) {
            int id = ids2[index];
            try {
                MemberInfo member = cache.getTrack(id, true);
                long storedSize = cache.cacheFileSize(member);
                // Only members where isInterface is true and isAbstract is false are scored; the
                // continue also skips the limit check below.
                if (!member.isInterface() || member.isAbstract()) {
                    continue;
                }
                float scoreOf = scoreOf(member);
                int bucket = rangeBucket(scoreOf);
                if (bucket <= 1) {
                    boolean found = false;
                    // Linear scan of the chosen values with equals, so a member already chosen is
                    // not added or counted twice.
                    Enumeration elements = intHashMap.elements();
                    while (elements.hasMoreElements()) {
                        if (elements.nextElement().equals(member)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        totalSize += storedSize;
                        intHashMap.put(id, member);
                    }
                } else {
                    Float f = new Float(scoreOf);
                    IntList intList = (IntList) hashtable.get(f);
                    if (intList == null) {
                        intList = new IntList();
                        hashtable.put(f, intList);
                    }
                    intList.add(id);
                }
            } catch (ErrorCodeException e2) {
            }
            // Stops as soon as both the byte total and the member count are reached; this also
            // runs after a failed load.
            if (totalSize >= minSize && intHashMap.count >= minCount) {
                done = true;
                break;
            }
        }
        if (!done) {
            // Score keys are sorted with FloatComparator, and whole groups are taken in that order
            // until both limits are met.
            ObjectVector objectVector = new ObjectVector(hashtable.size());
            objectVector.addEnumeration(hashtable.keys());
            Sorter.sortList(objectVector, new FloatComparator());
            for (int keyIndex = 0; keyIndex < objectVector.count; keyIndex++) {
                IntList intList2 = (IntList) hashtable.get((Float) objectVector.get(keyIndex));
                for (int entry = 0; entry < intList2.size; entry++) {
                    int id = intList2.get(entry);
                    try {
                        MemberInfo member = cache.getTrack(id, true);
                        long storedSize = cache.cacheFileSize(member);
                        intHashMap.put(id, member);
                        totalSize += storedSize;
                    } catch (ErrorCodeException e3) {
                    }
                    if (totalSize >= minSize && intHashMap.count >= minCount) {
                        done = true;
                        break;
                    }
                }
                if (done) {
                    break;
                }
            }
        }
        // Everything chosen so far is deleted, whether or not both limits were reached.
        return toSortedList(intHashMap);
    }

    /**
     * The minimum count rises with the number of tracks: up to 10 gives 2, 11 to 20 gives 3, 21 to
     * 30 gives 4, 31 to 60 gives 5, 61 to 100 gives 6, and more gives 7. Example: 45 tracks
     * require at least 5 members.
     */
    public final long computeFor(long minSize) {
        int minCount;
        RecordStoreBase cache = (RecordStoreBase) CacheManager.getOrCreateCache(2);
        int entryCount = cache.countAllTracks();
        if (entryCount <= 10) {
            minCount = 2;
        } else if (entryCount <= 20) {
            minCount = 3;
        } else if (entryCount <= 30) {
            minCount = 4;
        } else if (entryCount <= 60) {
            minCount = 5;
        } else if (entryCount <= 100) {
            minCount = 6;
        } else {
            minCount = 7;
        }
        return select(minSize, minCount);
    }
}
