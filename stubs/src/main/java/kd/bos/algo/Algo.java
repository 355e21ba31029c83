package kd.bos.algo;

/**
 * Stand-in for the platform's algorithm context: it creates data set builders.
 */
public class Algo {

    public static Algo create(String name) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
