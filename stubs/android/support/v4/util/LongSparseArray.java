// Stand-in for the Android support library (not served by the registries here), which AMap's
// HeatmapTileProvider uses: the framework's own LongSparseArray does the work.
package android.support.v4.util;

public class LongSparseArray<E> extends android.util.LongSparseArray<E> {
}
