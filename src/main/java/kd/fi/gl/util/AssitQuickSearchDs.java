/*
 * Caches the rows of assist datasets in memory and rebuilds smaller two-column DataSets (hg plus
 * one flex column) from them on demand. initInvolve must run first for a flex: it drains and
 * closes the source DataSet and stores each row twice, under its hg id in ds and under a
 * flex-value key in flexValueRowMap. The two rebuild methods then pick cached rows by hg id or by
 * flex value. They return Optional.empty() when the flex was never loaded or when nothing matches.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.dataset.PersistedArrayRow;
import kd.bos.orm.util.CollectionUtils;

public class AssitQuickSearchDs {

    private final static String ASSISTTXT = "gl_assist_txt";

    /**
     * Flex name -> hg id -> cached rows of that hg. Only initInvolve fills it, so a flex absent
     * here makes both rebuild methods return empty.
     */
    private Map<String, Map<Long, List<Row>>> ds;

    // key: 核算项目_核算项目值
    private Map<String, List<Row>> flexValueRowMap = new HashMap<>(1000);

    public AssitQuickSearchDs() {
        ds = new HashMap<>(16);
    }

    /**
     * Takes ownership of assistDs: it is read to the end and then closed in finally, even if
     * reading throws.
     */
    public void initInvolve(String flex, DataSet assistDs) {
        try {
            Map<Long, List<Row>> assistMap = new HashMap<>(16);
            RowMeta dsRowMeta = assistDs.getRowMeta();
            int cols = dsRowMeta.getFieldCount();
            while (assistDs.hasNext()) {
                Row row = assistDs.next();
                Long hgId = row.getLong("hg");
                // Rows without an hg id go into neither index, so they can never appear in a
                // rebuilt dataset.
                if (Objects.isNull(hgId)) {
                    continue;
                }
                if (!assistMap.containsKey(hgId)) {
                    assistMap.put(hgId, new ArrayList<>(16));
                }
                // Copies each column value into its own array, and the resulting PersistedArrayRow
                // is shared by both indexes.
                Object[] values = new Object[cols];
                for (int i = 0; i < cols; i++) {
                    values[i] = row.get(i);
                }
                PersistedArrayRow lightRow = new PersistedArrayRow(dsRowMeta, values, false);
                assistMap.get(hgId).add(lightRow);

                // 核算项目值 ----> 包含这几个核算项目值的记录
                Object flexValue = row.get(flex);
                // The key joins flex and value with '_', e.g. flex "f1" with value 1001 gives
                // "f1_1001". The flex prefix keeps values of different flexes apart in the one
                // shared map.
                String flexValueKey = this.buildFlexFilterKey(flex, flexValue);
                if (!flexValueRowMap.containsKey(flexValueKey)) {
                    flexValueRowMap.put(flexValueKey, new ArrayList<>(8));
                }
                flexValueRowMap.get(flexValueKey).add(lightRow);
            }

            ds.put(flex, assistMap);
        } finally {
            if (Objects.nonNull(assistDs)) {
                assistDs.close();
            }
        }
    }

    /**
     * Gathers the cached rows of the given hg ids for one flex. Null or empty hgIds, an unloaded
     * flex, or no matching row all yield Optional.empty().
     */
    public Optional<DataSet> rebuildDatasetByFilter(String entityId, String flex, Collection<Long> hgIds) {
        if (!ds.containsKey(flex)) {
            return Optional.empty();
        }

        final Map<Long, List<Row>> assistRowsMap = ds.get(flex);
        final List<Row> rebuildDsRows = new ArrayList<>(100);

        // 过滤表单 重新构建数据集
        if (CollectionUtils.isEmpty(hgIds)) {
            return Optional.empty();
        }
        // Duplicates are removed so an hg id listed twice does not add its rows twice; ids with no
        // cached rows are skipped.
        Set<Long> distinctQueryHgIds = new HashSet<>(hgIds);

        distinctQueryHgIds.stream().forEach(x -> {
            if (Objects.nonNull(assistRowsMap.get(x))) {
                rebuildDsRows.addAll(assistRowsMap.get(x));
            }
        });

        if (CollectionUtils.isEmpty(rebuildDsRows)) {
            return Optional.empty();
        }

        // 构建新数据集
        Algo algo = Algo.create(AssitQuickSearchDs.class.getName() + ".rebuild");
        // The flex column is typed String for the gl_assist_txt entity and Long for any other
        // entity; hg is Long in both cases.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[] {"hg", flex},
            new DataType[] {DataType.LongType, ASSISTTXT.equals(entityId) ? DataType.StringType : DataType.LongType});
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        rebuildDsRows.stream().forEach(x -> builder.append(x));
        return Optional.of(builder.build());
    }

    private String buildFlexFilterKey(String flex, Object flexValue) {
        return String.format("%s_%s", flex, String.valueOf(flexValue));
    }

    /**
     * Selects cached rows whose flex value is in flexValues and whose hg id is in availableHgIds.
     * With null or empty flexValues it falls back to filtering by availableHgIds alone.
     */
    public Optional<DataSet> rebuildDatasetByFlex(String entityId, String flex, Collection<Object> flexValues,
        Set<Long> availableHgIds) {
        if (!ds.containsKey(flex)) {
            return Optional.empty();
        }

        if (CollectionUtils.isEmpty(flexValues)) {
            return this.rebuildDatasetByFilter(entityId, flex, availableHgIds);
        }

        // Values go through String.valueOf, so matching is by text: 1001L and "1001" give the same
        // key.
        Set<String> flexFilterKeys =
            flexValues.stream().map(x -> this.buildFlexFilterKey(flex, x)).collect(Collectors.toSet());

        // Scans every key of flexValueRowMap and keeps the rows of matching keys whose hg is also
        // in availableHgIds. Row order follows HashMap iteration, not the order of flexValues.
        List<Row> rebuildDsRows = new ArrayList<>(100);

        // 过滤表单 重新构建数据集
        flexValueRowMap.entrySet().stream().filter(x -> flexFilterKeys.contains(x.getKey()))
            .forEach(entry -> rebuildDsRows.addAll(entry.getValue().stream()
                .filter(y -> availableHgIds.contains(y.getLong("hg"))).collect(Collectors.toList())));
        if (CollectionUtils.isEmpty(rebuildDsRows)) {
            return Optional.empty();
        }

        // 构建新数据集
        Algo algo = Algo.create(AssitQuickSearchDs.class.getName() + ".rebuild");
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[] {"hg", flex},
            new DataType[] {DataType.LongType, ASSISTTXT.equals(entityId) ? DataType.StringType : DataType.LongType});
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        rebuildDsRows.stream().forEach(x -> builder.append(x));
        return Optional.of(builder.build());
    }

}
