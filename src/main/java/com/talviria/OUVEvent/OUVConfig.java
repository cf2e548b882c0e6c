/*
 * Parses the OUV_dynamic_events array of a fastjson config object into EventConfig records, each
 * with nested condition sets and optional worth-weight triple queues, and can write them back out
 * as JSON. updateFromJson hands the array to parseDynamicEvents, which builds each event and calls
 * parseWorthWeights only when the worthWeights key is present. The resulting list replaces the
 * held list as a whole. toJsonString walks that same list and writes every field, so a parsed
 * config written out states its defaults explicitly. Parsing is lenient: malformed events, sets,
 * conditions and triples are dropped silently rather than reported.
 */
package com.talviria.OUVEvent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OUV 类型事件动态配置模型。
 * 对应配置中的「OUV_dynamic_events」段。
 */
public class OUVConfig {

    /**
     * 动态配置中的单个 OUV 事件。
     */
    public static class EventConfig {
        /** 事件名称 */
        public String eventName;
        /** 广告类型 */
        public int adType;
        /** 次数上限，未配置时为 -1 */
        public int limit;
        /** 冷却时间（秒） */
        public int cdSeconds;
        /**
         * Defaults to 15 both in the constructor and in parseDynamicEvents when the key is absent.
         */
        public int aqMaxLevel;
        /** 条件集合列表 */
        public List<ConditionSet> conditionSets;
        /** 事件价值权重配置，可能为 null */
        public WorthWeights worthWeights;

        public EventConfig() {
            this.aqMaxLevel = 15; // 默认值
        }
    }

    /**
     * 事件价值权重配置。
     */
    public static class WorthWeights {
        /** key 对应的三元组队列 */
        public Map<String, List<double[]>> durationByDay;
        /** 三元组队列 */
        public List<double[]> propUseCount;

        /**
         * Both containers start empty, so parseWorthWeights can add to them directly and
         * toJsonString can iterate them without null checks.
         */
        public WorthWeights() {
            this.durationByDay = new HashMap<>();
            this.propUseCount = new ArrayList<>();
        }
    }

    /**
     * 单个条件集合。
     */
    public static class ConditionSet {
        /** 条件类型 */
        public int setType;
        /** 条件列表 */
        public List<List<Double>> conditions;
    }

    /** 动态事件列表 */
    private List<EventConfig> mDynamicEvents;

    public OUVConfig() {
        mDynamicEvents = new ArrayList<>();
    }

    /**
     * Returns the held list itself, not a copy; updateFromJson replaces the field rather than
     * clearing it, so a list fetched earlier keeps the old events after an update.
     */
    public List<EventConfig> getDynamicEvents() {
        return mDynamicEvents;
    }

    /**
     * 从 JSON 更新配置。
     *
     * @param configJson 配置 JSON 对象
     */
    public void updateFromJson(com.alibaba.fastjson.JSONObject configJson) {
        // A null object or a missing key leaves the current events untouched, whereas a present
        // key whose value is null replaces them with an empty list through parseDynamicEvents.
        if (configJson == null || !configJson.containsKey("OUV_dynamic_events")) {
            return;
        }

        JSONArray eventsJson = configJson.getJSONArray("OUV_dynamic_events");
        // The new list is built in full before it is assigned, so the old events stay in place
        // until parsing finishes.
        mDynamicEvents = parseDynamicEvents(eventsJson);
    }

    private List<EventConfig> parseDynamicEvents(JSONArray eventsJson) {
        List<EventConfig> events = new ArrayList<>();
        if (eventsJson == null) {
            return events;
        }

        // Each event is parsed inside its own try, so one bad entry is skipped while earlier and
        // later entries still load.
        for (int i = 0; i < eventsJson.size(); i++) {
            try {
                JSONObject eventJson = eventsJson.getJSONObject(i);
                if (eventJson == null) {
                    continue;
                }

                EventConfig event = new EventConfig();
                event.eventName = eventJson.getString("eventName");
                // An event without a non-empty name is discarded entirely, even if its other
                // fields are valid.
                if (event.eventName == null || event.eventName.isEmpty()) {
                    continue; // 跳过无效的 event
                }
                
                // fastjson's getIntValue yields 0 for a missing key, so adType has no explicit
                // default; the other fields fall back to limit -1, CD 300 seconds and aqMaxLevel
                // 15, e.g. {"eventName":"a","adType":1} gives limit -1, cdSeconds 300, aqMaxLevel
                // 15.
                event.adType = eventJson.getIntValue("adType");
                event.limit = eventJson.containsKey("limit") ? eventJson.getIntValue("limit") : -1;
                event.cdSeconds = eventJson.containsKey("CD") ? eventJson.getIntValue("CD") : 300;
                event.aqMaxLevel = eventJson.containsKey("aqMaxLevel") ? eventJson.getIntValue("aqMaxLevel") : 15;

                // 解析 worthWeights
                if (eventJson.containsKey("worthWeights")) {
                    JSONObject weightsJson = eventJson.getJSONObject("worthWeights");
                    event.worthWeights = parseWorthWeights(weightsJson);
                }

                // 解析 conditionSet
                event.conditionSets = new ArrayList<>();
                JSONArray conditionSetsJson = eventJson.getJSONArray("conditionSet");
                if (conditionSetsJson != null) {
                    for (int j = 0; j < conditionSetsJson.size(); j++) {
                        JSONObject subSetJson = conditionSetsJson.getJSONObject(j);
                        if (subSetJson == null) {
                            continue;
                        }

                        // A set is kept even when its conditions list ends up empty, and setType
                        // falls back to 0 when missing.
                        ConditionSet subSet = new ConditionSet();
                        subSet.setType = subSetJson.getIntValue("setType");

                        subSet.conditions = new ArrayList<>();
                        JSONArray conditionsJson = subSetJson.getJSONArray("conditions");
                        if (conditionsJson != null) {
                            for (int k = 0; k < conditionsJson.size(); k++) {
                                JSONArray condArray = conditionsJson.getJSONArray(k);
                                if (condArray == null) {
                                    continue;
                                }

                                List<Double> cond = new ArrayList<>();
                                for (int n = 0; n < condArray.size(); n++) {
                                    // Values that fail conversion are dropped one by one, so later
                                    // values move forward and their positions in the list shift.
                                    try {
                                        cond.add(condArray.getDoubleValue(n));
                                    } catch (Exception e) {
                                        // 跳过无法转换为 double 的值
                                    }
                                }
                                // A condition with no convertible values is dropped, so every
                                // stored condition list has at least one number.
                                if (!cond.isEmpty()) {
                                    subSet.conditions.add(cond);
                                }
                            }
                        }

                        event.conditionSets.add(subSet);
                    }
                }

                events.add(event);
            } catch (Exception e) {
                // 跳过解析失败的事件，继续处理下一个
            }
        }

        return events;
    }

    /**
     * Keeps only items with at least three elements and reads the first three as a triple, so
     * [1,2,3,4] becomes {1,2,3} and [1,2] is dropped; a null object yields empty weights.
     */
    private WorthWeights parseWorthWeights(JSONObject weightsJson) {
        WorthWeights weights = new WorthWeights();
        
        if (weightsJson == null) {
            return weights;
        }
        
        // 解析 durationByDay
        if (weightsJson.containsKey("durationByDay")) {
            JSONObject durationJson = weightsJson.getJSONObject("durationByDay");
            if (durationJson != null) {
                // A key whose value is null gets no map entry, but a key whose array holds no
                // valid triples still gets an empty queue.
                for (String key : durationJson.keySet()) {
                    JSONArray queueJson = durationJson.getJSONArray(key);
                    if (queueJson != null) {
                        List<double[]> queue = new ArrayList<>();
                        for (int i = 0; i < queueJson.size(); i++) {
                            JSONArray itemJson = queueJson.getJSONArray(i);
                            if (itemJson != null && itemJson.size() >= 3) {
                                queue.add(new double[]{
                                    itemJson.getDoubleValue(0),
                                    itemJson.getDoubleValue(1),
                                    itemJson.getDoubleValue(2)
                                });
                            }
                        }
                        weights.durationByDay.put(key, queue);
                    }
                }
            }
        }
        
        // 解析 propUseCount
        if (weightsJson.containsKey("propUseCount")) {
            JSONArray propJson = weightsJson.getJSONArray("propUseCount");
            if (propJson != null) {
                for (int i = 0; i < propJson.size(); i++) {
                    JSONArray itemJson = propJson.getJSONArray(i);
                    if (itemJson != null && itemJson.size() >= 3) {
                        weights.propUseCount.add(new double[]{
                            itemJson.getDoubleValue(0),
                            itemJson.getDoubleValue(1),
                            itemJson.getDoubleValue(2)
                        });
                    }
                }
            }
        }
        
        return weights;
    }

    /**
     * 将配置转换为 JSON 字符串。
     */
    public String toJsonString() {
        // Builds a fresh object holding only OUV_dynamic_events, the same key updateFromJson
        // reads, so the output can be fed back to it.
        com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
        
        // 转换 dynamicEvents
        JSONArray eventsJson = new JSONArray();
        for (EventConfig event : mDynamicEvents) {
            com.alibaba.fastjson.JSONObject eventJson = new com.alibaba.fastjson.JSONObject();
            eventJson.put("eventName", event.eventName);
            eventJson.put("adType", event.adType);
            // limit is written even when it holds the -1 default, so a round trip keeps -1
            // explicitly instead of relying on the parse default.
            eventJson.put("limit", event.limit);
            eventJson.put("CD", event.cdSeconds);
            eventJson.put("aqMaxLevel", event.aqMaxLevel);
            
            // worthWeights
            if (event.worthWeights != null) {
                // Both sub-keys are written even when their collections are empty, while parsing
                // tolerates either key being absent.
                com.alibaba.fastjson.JSONObject weightsJson = new com.alibaba.fastjson.JSONObject();
                
                // durationByDay
                com.alibaba.fastjson.JSONObject durationJson = new com.alibaba.fastjson.JSONObject();
                for (Map.Entry<String, List<double[]>> entry : event.worthWeights.durationByDay.entrySet()) {
                    JSONArray queueJson = new JSONArray();
                    for (double[] item : entry.getValue()) {
                        JSONArray itemJson = new JSONArray();
                        // Only the first three slots are written, matching the triples
                        // parseWorthWeights builds.
                        itemJson.add(item[0]);
                        itemJson.add(item[1]);
                        itemJson.add(item[2]);
                        queueJson.add(itemJson);
                    }
                    durationJson.put(entry.getKey(), queueJson);
                }
                weightsJson.put("durationByDay", durationJson);
                
                // propUseCount
                JSONArray propJson = new JSONArray();
                for (double[] item : event.worthWeights.propUseCount) {
                    JSONArray itemJson = new JSONArray();
                    itemJson.add(item[0]);
                    itemJson.add(item[1]);
                    itemJson.add(item[2]);
                    propJson.add(itemJson);
                }
                weightsJson.put("propUseCount", propJson);
                
                eventJson.put("worthWeights", weightsJson);
            }
            
            // conditionSet
            JSONArray conditionSetsJsonArray = new JSONArray();
            // Each condition list is written value by value in its stored order, so it parses back
            // into the same numbers.
            for (ConditionSet conditionSet : event.conditionSets) {
                com.alibaba.fastjson.JSONObject subSetJson = new com.alibaba.fastjson.JSONObject();
                subSetJson.put("setType", conditionSet.setType);

                JSONArray conditionListJson = new JSONArray();
                for (List<Double> cond : conditionSet.conditions) {
                    JSONArray condJson = new JSONArray();
                    for (Double value : cond) {
                        condJson.add(value);
                    }
                    conditionListJson.add(condJson);
                }
                subSetJson.put("conditions", conditionListJson);
                conditionSetsJsonArray.add(subSetJson);
            }
            eventJson.put("conditionSet", conditionSetsJsonArray);
            
            eventsJson.add(eventJson);
        }
        json.put("OUV_dynamic_events", eventsJson);
        
        // Returns the compact JSON text of the single-key object.
        return json.toJSONString();
    }
}
