/*
 * Maps each streamable function, instruction or pattern name to a supplier that builds the
 * matching streaming adjunct, so callers can look up the streaming implementation of a construct
 * by its name. The static block fills the table once when the class loads, and getStreamingAdjunct
 * is the only read path. Lookups never share an adjunct: each successful call runs the supplier
 * and so returns a newly constructed object, which lets each adjunct hold state for the one
 * expression it serves. Names not in the table, and a null name, yield null, so callers must treat
 * null as meaning no streaming adjunct is registered.
 */
package com.welromex.ee.stream;

import com.welromex.ee.stream.adjunct.AccumulatorAfterStreamer;
import com.welromex.ee.stream.adjunct.BooleanFnStreamer;
import com.welromex.ee.stream.adjunct.CodepointsToStringStreamer;
import com.welromex.ee.stream.adjunct.CountStreamer;
import com.welromex.ee.stream.adjunct.CurrentGroupStreamer;
import com.welromex.ee.stream.adjunct.CurrentMergeGroupStreamer;
import com.welromex.ee.stream.adjunct.DeepEqualStreamer;
import com.welromex.ee.stream.adjunct.DistinctValuesStreamer;
import com.welromex.ee.stream.adjunct.EmptyStreamer;
import com.welromex.ee.stream.adjunct.ExistsStreamer;
import com.welromex.ee.stream.adjunct.FilterFnStreamer;
import com.welromex.ee.stream.adjunct.FoldStreamer;
import com.welromex.ee.stream.adjunct.IndexOfStreamer;
import com.welromex.ee.stream.adjunct.InsertBeforeStreamer;
import com.welromex.ee.stream.adjunct.ItemsAfterStreamer;
import com.welromex.ee.stream.adjunct.ItemsBeforeStreamer;
import com.welromex.ee.stream.adjunct.ItemsFromStreamer;
import com.welromex.ee.stream.adjunct.ItemsUntilStreamer;
import com.welromex.ee.stream.adjunct.LastStreamer;
import com.welromex.ee.stream.adjunct.MapEntryStreamer;
import com.welromex.ee.stream.adjunct.MinimaxStreamer;
import com.welromex.ee.stream.adjunct.NewMapStreamer;
import com.welromex.ee.stream.adjunct.NotFnStreamer;
import com.welromex.ee.stream.adjunct.OutermostStreamer;
import com.welromex.ee.stream.adjunct.RemoveStreamer;
import com.welromex.ee.stream.adjunct.ReverseStreamer;
import com.welromex.ee.stream.adjunct.RootStreamer;
import com.welromex.ee.stream.adjunct.SnapshotFnStreamer;
import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.stream.adjunct.StringFnStreamer;
import com.welromex.ee.stream.adjunct.SubsequenceStreamer;
import com.welromex.ee.stream.adjunct.TraceStreamer;
import com.welromex.ee.stream.adjunct.TreatFnStreamer;
import com.welromex.ee.stream.adjunct.XmlToJsonFnStreamer;

import java.util.Map;
import java.util.function.Supplier;

/**
 * List of adjuncts that implement a given function/instuction/pattern
 */
public class StreamerMap {
    /**
     * Shared lookup table, built by StreamingAdjunct.emptyAdjunctMap and then filled in by the
     * static block below; it is written only during class initialisation and read afterwards.
     */
    private static final Map<String, Supplier<StreamingAdjunct>> map = StreamingAdjunct.emptyAdjunctMap();
    static {
        // Each entry stores a constructor lambda rather than an instance, so nothing is built
        // until a lookup asks for it, and every lookup gets its own object.
        map.put("AccumulatorAfter", (() -> new AccumulatorAfterStreamer()));
        map.put("BooleanFn",                  (() -> new BooleanFnStreamer()));
        map.put("CodepointsToString",         (() -> new CodepointsToStringStreamer()));
        map.put("Count",                      (() -> new CountStreamer()));
        map.put("CurrentGroup",               (() -> new CurrentGroupStreamer()));
        map.put("CurrentMergeGroup",          (() -> new CurrentMergeGroupStreamer()));
        map.put("DeepEqual",                  (() -> new DeepEqualStreamer()));
        map.put("DistinctValues",             (() -> new DistinctValuesStreamer()));
        map.put("Empty",                      (() -> new EmptyStreamer()));
        map.put("Exists",                     (() -> new ExistsStreamer()));
        map.put("FilterFn",                   () -> new FilterFnStreamer());
        map.put("Fold",                       () -> new FoldStreamer());
        map.put("IndexOf",                    () -> new IndexOfStreamer());
        map.put("InsertBefore",               () -> new InsertBeforeStreamer());
        map.put("Last",                       (() -> new LastStreamer()));
        map.put("MapEntry",                   (() -> new MapEntryStreamer()));
        map.put("Minimax",                    (() -> new MinimaxStreamer()));
        map.put("NewMap",                     (() -> new NewMapStreamer()));
        map.put("NotFn",                      (() -> new NotFnStreamer()));
        map.put("Outermost",                  (() -> new OutermostStreamer()));
        map.put("Remove",                     (() -> new RemoveStreamer()));
        map.put("Reverse",                    (() -> new ReverseStreamer()));
        map.put("Root",                       (() -> new RootStreamer()));
        map.put("SnapshotFn",                 (() -> new SnapshotFnStreamer()));
        map.put("StringFn",                   () -> new StringFnStreamer());
        map.put("Subsequence",                (() -> new SubsequenceStreamer()));
        map.put("Trace",                      (() -> new TraceStreamer()));
        map.put("TreatFn",                    () -> new TreatFnStreamer());
        map.put("XmlToJsonFn",                (() -> new XmlToJsonFnStreamer()));
        // These four keys carry a "saxon:" prefix, unlike the other entries, so a caller must pass
        // the prefixed form; a lookup of "ItemsUntil" alone finds nothing and returns null.
        map.put("saxon:ItemsUntil",           (() -> new ItemsUntilStreamer()));
        map.put("saxon:ItemsBefore",          (() -> new ItemsBeforeStreamer()));
        map.put("saxon:ItemsFrom",            (() -> new ItemsFromStreamer()));
        map.put("saxon:ItemsAfter",           (() -> new ItemsAfterStreamer()));
    }

    /**
     *
     * @param name the function/instruction/pattern name, as used as a key in the map
     * @return (if found) a new StreamingAdjunct object for that name, otherwise null
     */
    public static StreamingAdjunct getStreamingAdjunct(String name) {
        // A null name is answered with null straight away, so it never reaches the map lookup,
        // where any exception would be turned into an AssertionError.
        if (name == null) {
            return null;
        }
        try {
            Supplier<StreamingAdjunct> supplier = map.get(name);
            // A missing key gives a null supplier and therefore a null result. Otherwise the
            // supplier is run, so two calls with the same name return two distinct adjunct
            // objects.
            return supplier == null ? null : supplier.get();
        } catch (Exception e) {
            // Any exception from the lookup or from an adjunct constructor is rethrown as an
            // AssertionError, which is an Error, so handlers that catch only Exception will not
            // intercept it.
            throw new AssertionError(e);
        }
    }
}
