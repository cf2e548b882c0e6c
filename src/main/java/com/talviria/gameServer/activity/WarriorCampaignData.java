/*
 * Turns one activity configuration JSON object, read with fastjson, into public fields and nested
 * value objects, and renders the result back as indented, JSON-like text. The constructor reads
 * the top-level schedule fields, then goes into campaignContent and its campaign object and fills
 * every remaining field from there. List entries are handed to the static nested classes, each of
 * which parses its own JSONObject in its constructor and prints itself in toString. The outer
 * toString embeds that nested output indented by four spaces. Many sections are kept as raw
 * JSONArray values, and nothing is validated after construction.
 */
package com.talviria.gameServer.activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Warrior Campaign Data Management Class
 * 用于解析和存储活动配置数据
 */
public class WarriorCampaignData {
    // 活动基础信息
    public String instanceID;              // 活动实例ID，对应code字段
    public int activityType;                // 活动类型，对应type字段
    /**
     * All four timestamps are copied as given with getLongValue, so a missing key reads as 0; the
     * constructor does not compare them with each other.
     */
    public long previewTime;               // 预览开始时间(时间戳)
    public long startTime;                 // 活动开始时间(时间戳)
    public long settlementTime;            // 结算开始时间(时间戳)
    public long endTime;                   // 活动结束时间(时间戳)

    // 活动内容标签
    public String tag;                     // 活动标签

    // 多语言标题 (country -> value)
    public Map<String, String> title;       // 活动标题，支持多语言
    /**
     * Like title, keyed by each entry's country string and built by parseLocalizedTexts, which
     * always returns a new map, so the constructor leaves this empty rather than null when the
     * array is absent.
     */
    public Map<String, String> iconImage;   // 活动内容图标，支持多语言
    public Map<String, String> bgImage;     // 活动内容大图，支持多语言

    // 活动准入条件
    public int conditionTies;               // 条件关系
    /**
     * Filled by parseConditions, so it is an empty list, not null, when conditionList is missing
     * from the campaign object.
     */
    public List<Condition> conditionList;   // 条件列表

    // 活动专用配置
    public String theme;                   // 主题风格
    public int themeId;                     // 主题ID
    public int openRank;                    // 开放的排行榜编号
    /**
     * Read with getString, so this and deluxeStoreId stay null when their keys are absent; no
     * default is substituted.
     */
    public String advancedStoreId;         // 进阶通行证的购买通路关联ID
    public String deluxeStoreId;           // 豪华通行证的购买通路关联ID
    public String smallGame;                // 小游戏编号
    public String numGroup;                 // 随机数获取维度
    public String pack;                     // 礼包编号
    public String customPack;               // 自定义礼包编号
    public String customRank;               // 自定义排行榜组

    // 拆分机制
    public int split;                       // 拆分条件
    /**
     * Stored as a plain int flag from getIntValue, so a missing key reads as 0.
     */
    public int showPermit;                  // 是否显示通行证标签
    public String pointsGroupId;            // 积分组ID

    // 礼包数据
    public PackData packData;               // 礼包详细信息

    // 通行证奖励列表
    public List<Reward> rewards;            // 奖励配置列表

    // 预览条件
    public int previewConditionTies;        // 预览条件关系
    /**
     * Parsed exactly like conditionList but from previewConditionList, with its own
     * previewConditionTies value; an absent list becomes an empty list.
     */
    public List<Condition> previewConditionList; // 预览条件列表

    // 时钟列表
    public List<Clock> clocks;              // 时钟配置列表

    // 关卡配置
    public List<Stage> stages;              // 关卡配置列表

    // 七日挑战
    public JSONArray sevenDaysChallenges;  // 七日挑战列表

    /**
     * The only string field normalized to an empty string when its key is missing or null; the
     * other string fields stay null in that case.
     */
    public String levelType;               // 关卡类型
    public int pointsNum;                   // 积分数量

    /**
     * From here on, the JSONArray fields are stored unparsed as fastjson JSONArray values, and the
     * constructor assigns a new empty JSONArray when a key is absent, so toString can call
     * toString on them.
     */
    public JSONArray cvs;
    public JSONArray permit;
    public JSONArray collects;

    public JSONArray racingStages;
    public JSONArray milestone;
    public JSONArray task;

    public JSONArray multipleRewards;    // 多倍奖励
    /**
     * Kept as a String, not a number, so a caller must parse it before doing arithmetic; null when
     * the key is absent.
     */
    public String pointsMultiplier;       // 积分倍数

    public JSONArray robots;
    public JSONArray plRobots;

    public JSONArray racingRewards;

    /**
     * An int read with getIntValue, while levelPropCount beside it is kept as a String.
     */
    public int defaultPropCount;        // 默认道具数量
    public String levelPropCount;       // 等级道具数量
    public JSONArray miningStages;
    public int failureCooldown;         // 失败冷却时间
    public int autoPopupInterval;       // 自动弹出间隔

    public JSONArray hundredElimStages; // 百消关卡列表

    /**
     * These scalar magic potion and item settings all come from getIntValue, so each is 0 when its
     * key is missing.
     */
    public int magicPotionDefaultNum;          // 魔药默认数量
    public JSONArray magicPotionStages;       // 魔药需要的关卡列表
    /**
     * Kept as a raw array, in the order given by the configuration, alongside magicPotionStages.
     */
    public JSONArray getMagicPotionNum;       // 魔药每关获取数量
    public int levelItem;                      // 关卡道具
    public int costItem;                       // 消耗道具
    public int successThreshold;               // 成功阈值
    public int adRevivalLimit;                 // 广告复活限制
    public int activityLimit;                  // 活动限制
    public int firstGiftItem;                  // 首次礼物道具
    public JSONArray costStages;              // 花费关卡列表
    /**
     * Read with getString and stored as is, so it is null when absent, unlike levelType.
     */
    public String itemType;                    // 道具类型
    public int initNum;                        // 初始数量
    public int everyNum;                       // 每次数量
    public int activationLevelNum;             // 激活关卡数量

    /**
     * Constructor: Parse and initialize data from JSONObject
     * @param jsonObject Activity data in JSON format
     */
    public WarriorCampaignData(JSONObject jsonObject) {
        // 解析基础字段
        this.instanceID = jsonObject.getString("code");
        // fastjson getIntValue and getLongValue return 0 for a missing key, so an absent type or
        // time reads as 0 instead of raising an error.
        this.activityType = jsonObject.getIntValue("type");
        this.previewTime = jsonObject.getLongValue("readyTime"); // 对应JSON中的readyTime
        this.startTime = jsonObject.getLongValue("startTime");
        this.settlementTime = jsonObject.getLongValue("settlementTime");
        this.endTime = jsonObject.getLongValue("endTime");

        // 获取campaignContent对象
        JSONObject campaignContent = jsonObject.getJSONObject("campaignContent");
        // Precondition: the input must contain a campaignContent object holding a campaign object,
        // because both are dereferenced here and below without null checks.
        this.tag = campaignContent.getString("tag");

        // 获取campaign对象
        JSONObject campaign = campaignContent.getJSONObject("campaign");

        // 解析多语言字段
        this.title = parseLocalizedTexts(campaign.getJSONArray("title"));
        // Each localized array goes into its own map; a missing array gives an empty map, and a
        // repeated country keeps the last value.
        this.iconImage = parseLocalizedTexts(campaign.getJSONArray("iconImage"));
        this.bgImage = parseLocalizedTexts(campaign.getJSONArray("bgImage"));

        // 解析准入条件
        this.conditionTies = campaign.getIntValue("conditionTies");
        // The ties value and the list are read independently, so a list can be present with ties 0
        // or the reverse.
        this.conditionList = parseConditions(campaign.getJSONArray("conditionList"));

        // 解析活动配置
        this.theme = campaign.getString("theme");
        this.themeId = campaign.getIntValue("themeId");
        this.openRank = campaign.getIntValue("openRank");
        this.advancedStoreId = campaign.getString("advancedStoreId");
        this.deluxeStoreId = campaign.getString("deluxeStoreId");
        this.smallGame = campaign.getString("smallGame");
        this.numGroup = campaign.getString("numGroup");
        this.pack = campaign.getString("pack");
        this.customPack = campaign.getString("customPack");
        this.customRank = campaign.getString("customRank");

        this.split = campaign.getIntValue("split");
        this.showPermit = campaign.getIntValue("showPermit");
        this.pointsGroupId = campaign.getString("pointsGroupId");

        // packData is only built when the key exists and otherwise stays null, which toString
        // prints as the literal null.
        if (campaign.containsKey("packData")) {
            this.packData = new PackData(campaign.getJSONObject("packData"));
        }

        // 解析奖励列表
        this.rewards = new ArrayList<>();
        // The list is created before the check so it is empty rather than null when rewards is
        // absent; entries keep the array order, one Reward per element.
        if (campaign.containsKey("rewards")) {
            JSONArray rewardArray = campaign.getJSONArray("rewards");
            for (int i = 0; i < rewardArray.size(); i++) {
                this.rewards.add(new Reward(rewardArray.getJSONObject(i)));
            }
        }

        // 解析预览条件
        this.previewConditionTies = campaign.getIntValue("previewConditionTies");
        // Uses the same helper as conditionList, so an absent previewConditionList also yields an
        // empty list.
        this.previewConditionList = parseConditions(campaign.getJSONArray("previewConditionList"));

        // 解析时钟列表
        this.clocks = new ArrayList<>();
        // Each clock parses its own nested rewards; absent clocks leave an empty list.
        if (campaign.containsKey("clocks")) {
            JSONArray clockArray = campaign.getJSONArray("clocks");
            for (int i = 0; i < clockArray.size(); i++) {
                this.clocks.add(new Clock(clockArray.getJSONObject(i)));
            }
        }

        // Stages are parsed into Stage objects in array order; absent stages leave the list empty.
        this.stages = new ArrayList<>();
        // 解析stages关卡配置
        if (campaign.containsKey("stages")) {
            JSONArray stageArray = campaign.getJSONArray("stages");
            for (int i = 0; i < stageArray.size(); i++) {
                this.stages.add(new Stage(stageArray.getJSONObject(i)));
            }
        }

        // Kept as an unparsed array; an empty array stands in when the key is absent.
        if (campaign.containsKey("sevenDaysChallenges")) {
            this.sevenDaysChallenges = campaign.getJSONArray("sevenDaysChallenges");
        } else {
            this.sevenDaysChallenges = new JSONArray();
        }

        this.levelType = campaign.getString("levelType");
        // getString returns null for a missing key, so this replaces null with an empty string and
        // callers can compare without a null check.
        if(this.levelType == null) {
            this.levelType = "";
        }

        // Read as an int, though toString later prints it inside quotes.
        this.pointsNum = campaign.getIntValue("pointsNum");

        // Same absent-key pattern for every raw array: use the array from the campaign object if
        // the key exists, otherwise a new empty JSONArray.
        if (campaign.containsKey("cvs")) {
            this.cvs = campaign.getJSONArray("cvs");
        } else {
            this.cvs = new JSONArray();
        }
        if (campaign.containsKey("permit")) {
            this.permit = campaign.getJSONArray("permit");
        } else {
            this.permit = new JSONArray();
        }
        if (campaign.containsKey("collects")) {
            this.collects = campaign.getJSONArray("collects");
        } else {
            this.collects = new JSONArray();
        }

        if (campaign.containsKey("racingStages")) {
            this.racingStages = campaign.getJSONArray("racingStages");
        } else {
            this.racingStages = new JSONArray();
        }
        if (campaign.containsKey("milestone")) {
            this.milestone = campaign.getJSONArray("milestone");
        } else {
            this.milestone = new JSONArray();
        }
        if (campaign.containsKey("task")) {
            this.task = campaign.getJSONArray("task");
        } else {
            this.task = new JSONArray();
        }

        if (campaign.containsKey("multipleRewards")) {
            this.multipleRewards = campaign.getJSONArray("multipleRewards");
        } else {
            this.multipleRewards = new JSONArray();
        }
        // No default here; pointsMultiplier stays null when the key is missing.
        this.pointsMultiplier = campaign.getString("pointsMultiplier");
        if (campaign.containsKey("robots")) {
            this.robots = campaign.getJSONArray("robots");
        } else {
            this.robots = new JSONArray();
        }
        if (campaign.containsKey("plRobots")) {
            this.plRobots = campaign.getJSONArray("plRobots");
        } else {
            this.plRobots = new JSONArray();
        }

        if (campaign.containsKey("racingRewards")) {
            this.racingRewards = campaign.getJSONArray("racingRewards");
        } else {
            this.racingRewards = new JSONArray();
        }
        // A missing key gives 0 from getIntValue; levelPropCount next to it stays null when
        // missing.
        this.defaultPropCount = campaign.getIntValue("defaultPropCount");
        this.levelPropCount = campaign.getString("levelPropCount");
        if (campaign.containsKey("miningStages")) {
            this.miningStages = campaign.getJSONArray("miningStages");
        } else {
            this.miningStages = new JSONArray();
        }
        // Both values are plain ints with no unit conversion; a missing key gives 0.
        this.failureCooldown = campaign.getIntValue("failureCooldown");
        this.autoPopupInterval = campaign.getIntValue("autoPopupInterval");


        if (campaign.containsKey("hundredElimStages")) {
            this.hundredElimStages = campaign.getJSONArray("hundredElimStages");
        } else {
            this.hundredElimStages = new JSONArray();
        }

        // Read before the two magic potion arrays; the three are stored independently and not
        // checked against each other.
        this.magicPotionDefaultNum = campaign.getIntValue("magicPotionDefaultNum");

        if (campaign.containsKey("magicPotionStages")) {
            this.magicPotionStages = campaign.getJSONArray("magicPotionStages");
        } else {
            this.magicPotionStages = new JSONArray();
        }
        if (campaign.containsKey("getMagicPotionNum")) {
            this.getMagicPotionNum = campaign.getJSONArray("getMagicPotionNum");
        } else {
            this.getMagicPotionNum = new JSONArray();
        }
        // These six ints have no cross-checks, for example successThreshold is not compared with
        // any count.
        this.levelItem = campaign.getIntValue("levelItem");
        this.costItem = campaign.getIntValue("costItem");
        this.successThreshold = campaign.getIntValue("successThreshold");
        this.adRevivalLimit = campaign.getIntValue("adRevivalLimit");
        this.activityLimit = campaign.getIntValue("activityLimit");
        this.firstGiftItem = campaign.getIntValue("firstGiftItem");
        if (campaign.containsKey("costStages")) {
            this.costStages = campaign.getJSONArray("costStages");
        } else {
            this.costStages = new JSONArray();
        }


        // itemType stays null when absent, while initNum, everyNum and activationLevelNum default
        // to 0.
        this.itemType = campaign.getString("itemType");
        this.initNum = campaign.getIntValue("initNum");
        this.everyNum = campaign.getIntValue("everyNum");
        this.activationLevelNum = campaign.getIntValue("activationLevelNum");




    }

    /**
     * Parse multilingual text and store in map (country -> value)
     */
    private Map<String, String> parseLocalizedTexts(JSONArray jsonArray) {
        // Builds a country to value map from entries shaped like country and value; a HashMap
        // keeps the last value for a repeated country and accepts a null country as a key.
        Map<String, String> map = new HashMap<>();
        // A null array, as returned for a missing key, simply yields the empty map.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                map.put(obj.getString("country"), obj.getString("value"));
            }
        }
        return map;
    }

    /**
     * Parse condition list
     */
    private List<Condition> parseConditions(JSONArray jsonArray) {
        // Always returns a new list: empty for a null array, otherwise one Condition per element
        // in array order.
        List<Condition> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                list.add(new Condition(jsonArray.getJSONObject(i)));
            }
        }
        return list;
    }

    /**
     * Condition inner class
     */
    public static class Condition {
        /**
         * The type code is kept as a raw int; this class attaches no meaning to it.
         */
        public int type;           // Condition type
        public String value;       // Condition value
        public int compareType;    // Comparison type

        public Condition(JSONObject jsonObject) {
            this.type = jsonObject.getIntValue("type");
            // The JSON keys differ from the field names: value comes from conditionValue and
            // compareType from conditionType.
            this.value = jsonObject.getString("conditionValue");
            this.compareType = jsonObject.getIntValue("conditionType");
        }

        @Override
        public String toString() {
            // The value is wrapped in quotes even when null, so a missing conditionValue prints as
            // the text "null" in quotes.
            return "{\n" +
                    "  \"type\": " + type + ",\n" +
                    "  \"value\": \"" + value + "\",\n" +
                    "  \"compareType\": " + compareType + "\n" +
                    "}";
        }
    }

    /**
     * Reward inner class
     */
    public static class Reward {
        public int level;          // Reward level
        /**
         * exp is kept as a String, so any numeric comparison must parse it first.
         */
        public String exp;         // Experience points
        public int isJackpot;      // Is jackpot
        public String free;        // Free pass reward ID
        public int freeNum;        // Free pass reward quantity
        public String advanced;    // Advanced pass reward ID
        public int advancedNum;    // Advanced pass reward quantity
        public String deluxe;      // Deluxe pass reward ID
        public int deluxeNum;      // Deluxe pass reward quantity
        public String diamond;     // Diamond pass reward ID
        public int levelPush;      // Level push

        public Reward(JSONObject jsonObject) {
            // Every int field comes from getIntValue and every reward ID from getString, so a
            // missing key gives 0 or null.
            this.level = jsonObject.getIntValue("level");
            this.exp = jsonObject.getString("exp");
            this.isJackpot = jsonObject.getIntValue("isJackpot");
            this.free = jsonObject.getString("free");
            this.freeNum = jsonObject.getIntValue("freeNum");
            this.advanced = jsonObject.getString("advanced");
            this.advancedNum = jsonObject.getIntValue("advancedNum");
            this.deluxe = jsonObject.getString("deluxe");
            this.deluxeNum = jsonObject.getIntValue("deluxeNum");
            this.diamond = jsonObject.getString("diamond");
            this.levelPush = jsonObject.getIntValue("levelPush");
        }

        @Override
        public String toString() {
            // Produces a multi-line block; nested callers indent it further by replacing each
            // newline.
            return "{\n" +
                    "  \"level\": " + level + ",\n" +
                    "  \"exp\": \"" + exp + "\",\n" +
                    "  \"isJackpot\": " + isJackpot + ",\n" +
                    "  \"free\": \"" + free + "\",\n" +
                    "  \"freeNum\": " + freeNum + ",\n" +
                    "  \"advanced\": \"" + advanced + "\",\n" +
                    "  \"advancedNum\": " + advancedNum + ",\n" +
                    "  \"deluxe\": \"" + deluxe + "\",\n" +
                    "  \"deluxeNum\": " + deluxeNum + ",\n" +
                    "  \"diamond\": \"" + diamond + "\",\n" +
                    "  \"levelPush\": " + levelPush + "\n" +
                    "}";
        }
    }

    /**
     * Clock inner class
     */
    public static class Clock {
        public String storeId;     // Store ID
        public int level;          // Clock level
        public int isJackpot;      // Is jackpot
        public int unlockNum;      // Unlock count
        /**
         * Filled in the constructor, so it is empty rather than null when the clock has no rewards
         * key.
         */
        public List<RewardItem> rewards; // Reward items

        public Clock(JSONObject jsonObject) {
            this.storeId = jsonObject.getString("storeId");
            this.level = jsonObject.getIntValue("level");
            this.isJackpot = jsonObject.getIntValue("isJackpot");
            this.unlockNum = jsonObject.getIntValue("unlockNum");

            this.rewards = new ArrayList<>();
            // Only a present rewards key is iterated; each element becomes a RewardItem in array
            // order.
            if (jsonObject.containsKey("rewards")) {
                JSONArray rewardArray = jsonObject.getJSONArray("rewards");
                for (int i = 0; i < rewardArray.size(); i++) {
                    this.rewards.add(new RewardItem(rewardArray.getJSONObject(i)));
                }
            }
        }

        @Override
        public String toString() {
            // Builds the text field by field; the rewards array is printed inline after the scalar
            // fields.
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            sb.append("  \"storeId\": \"").append(storeId).append("\",\n");
            sb.append("  \"level\": ").append(level).append(",\n");
            sb.append("  \"isJackpot\": ").append(isJackpot).append(",\n");
            sb.append("  \"unlockNum\": ").append(unlockNum).append(",\n");
            sb.append("  \"rewards\": [");

            if (rewards != null) {
                for (int i = 0; i < rewards.size(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    // Each nested item's newlines gain four spaces, so a RewardItem line that
                    // starts with two spaces appears with six, nesting it visibly under rewards.
                    sb.append(rewards.get(i).toString().replace("\n", "\n    "));
                }
            }

            sb.append("]\n");
            sb.append("}");
            return sb.toString();
        }
    }


    /**
     * Stage inner class
     */
    public static class Stage {
        public int level;          // Stage level
        public int isJackpot;      // Is jackpot
        /**
         * points is a String, not a number, and toString prints it without quotes.
         */
        public String points;
        public List<RewardItem> rewards; // Reward items

        public Stage(JSONObject jsonObject) {
            this.level = jsonObject.getIntValue("level");
            this.isJackpot = jsonObject.getIntValue("isJackpot");
            this.points = jsonObject.getString("points");

            // Created before the key check so a stage without rewards has an empty list.
            this.rewards = new ArrayList<>();
            if (jsonObject.containsKey("rewards")) {
                JSONArray rewardArray = jsonObject.getJSONArray("rewards");
                for (int i = 0; i < rewardArray.size(); i++) {
                    this.rewards.add(new RewardItem(rewardArray.getJSONObject(i)));
                }
            }
        }

        @Override
        public String toString() {
            // Same layout as Clock.toString, with points in place of storeId and unlockNum.
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            sb.append("  \"level\": ").append(level).append(",\n");
            sb.append("  \"isJackpot\": ").append(isJackpot).append(",\n");
            sb.append("  \"points\": ").append(points).append(",\n");
            sb.append("  \"rewards\": [");

            if (rewards != null) {
                for (int i = 0; i < rewards.size(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    // The four-space replace indents every line of the nested item after its
                    // first.
                    sb.append(rewards.get(i).toString().replace("\n", "\n    "));
                }
            }

            sb.append("]\n");
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * RewardItem inner class (used for clock, stage and pack rewards)
     */
    public static class RewardItem {
        /**
         * code is the reward ID and num its count; both are read independently, so a missing num
         * gives 0 even when code is present.
         */
        public String code;        // Reward ID
        public int num;            // Reward quantity

        public RewardItem(JSONObject jsonObject) {
            this.code = jsonObject.getString("code");
            this.num = jsonObject.getIntValue("num");
        }

        @Override
        public String toString() {
            // Used by Clock, Stage and Pack, which indent this text further when embedding it.
            return "{\n" +
                    "  \"code\": \"" + code + "\",\n" +
                    "  \"num\": " + num + "\n" +
                    "}";
        }
    }

    /**
     * PackData inner class
     */
    public static class PackData {
        /**
         * Created at declaration, so title is an empty map even when the packData object has no
         * title key.
         */
        public Map<String, String> title = new HashMap<>();  // Multi-language title (country -> value)
        public int conditionTies;
        public List<Condition> conditionList;
        public List<Pack> packs;

        public PackData(JSONObject jsonObject) {
            // 解析多语言标题
            if (jsonObject.containsKey("title")) {
                JSONArray titleArray = jsonObject.getJSONArray("title");
                for (int i = 0; i < titleArray.size(); i++) {
                    JSONObject titleObj = titleArray.getJSONObject(i);
                    // A repeated country overwrites the earlier value, as in parseLocalizedTexts.
                    title.put(titleObj.getString("country"), titleObj.getString("value"));
                }
            }
            // conditionTies defaults to 0 when absent, independently of whether conditionList
            // exists.
            this.conditionTies = jsonObject.getIntValue("conditionTies");
            this.conditionList = new ArrayList<>();
            // The conditions are parsed inline because parseConditions is an instance method of
            // the outer class and is not reachable from this static nested class without an outer
            // instance.
            if (jsonObject.containsKey("conditionList")) {
                JSONArray conditionArray = jsonObject.getJSONArray("conditionList");
                for (int i = 0; i < conditionArray.size(); i++) {
                    this.conditionList.add(new Condition(conditionArray.getJSONObject(i)));
                }
            }

            // 解析包列表
            this.packs = new ArrayList<>();
            // One Pack per element of packs in array order; an absent key leaves an empty list.
            if (jsonObject.containsKey("packs")) {
                JSONArray packArray = jsonObject.getJSONArray("packs");
                for (int i = 0; i < packArray.size(); i++) {
                    this.packs.add(new Pack(packArray.getJSONObject(i)));
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            sb.append("  \"title\": {");

            if (title != null) {
                boolean firstEntry = true;
                // Entries follow HashMap iteration order, which is unspecified, so the printed
                // country order can differ from the input order.
                for (Map.Entry<String, String> entry : title.entrySet()) {
                    if (!firstEntry) {
                        sb.append(", ");
                    }
                    sb.append("\"").append(entry.getKey()).append("\": \"").append(entry.getValue()).append("\"");
                    firstEntry = false;
                }
            }

            sb.append("},\n");
            sb.append("  \"conditionTies\": ").append(conditionTies).append(",\n");
            sb.append("  \"conditionList\": [");

            if (conditionList != null) {
                for (int i = 0; i < conditionList.size(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    // Nested conditions and packs are indented by replacing each newline with a
                    // newline plus four spaces.
                    sb.append(conditionList.get(i).toString().replace("\n", "\n    "));
                }
            }

            sb.append("],\n");
            sb.append("  \"packs\": [");

            if (packs != null) {
                for (int i = 0; i < packs.size(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(packs.get(i).toString().replace("\n", "\n    "));
                }
            }

            sb.append("]\n");
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Pack inner class
     */
    public static class Pack {
        /**
         * rate and priceId are kept as strings without parsing; num comes from getIntValue and is
         * 0 when missing.
         */
        public String rate;
        public String priceId;
        public int num;
        public List<RewardItem> rewards;

        public Pack(JSONObject jsonObject) {
            this.rate = jsonObject.getString("rate");
            this.priceId = jsonObject.getString("priceId");
            this.num = jsonObject.getIntValue("num");
            // rewards is always a list; it stays empty when the pack has no rewards key.
            this.rewards = new ArrayList<>();
            if (jsonObject.containsKey("rewards")) {
                JSONArray rewardArray = jsonObject.getJSONArray("rewards");
                for (int i = 0; i < rewardArray.size(); i++) {
                    this.rewards.add(new RewardItem(rewardArray.getJSONObject(i)));
                    jsonObject.getString("code");
                    jsonObject.getIntValue("num");
                }
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");
            // Prints the pack's scalar fields first, then its rewards array with nested items
            // indented.
            sb.append("  \"rate\": \"").append(rate).append("\",\n");
            sb.append("  \"priceId\": \"").append(priceId).append("\",\n");
            sb.append("  \"num\": ").append(num).append(",\n");
            sb.append("  \"rewards\": [");

            if (rewards != null) {
                for (int i = 0; i < rewards.size(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(rewards.get(i).toString().replace("\n", "\n    "));
                }
            }

            sb.append("]\n");
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * toString override to display structured data
     */
    @Override
    public String toString() {
        // Writes fields in a fixed order: schedule fields, localized maps, conditions,
        // configuration strings, nested objects, then the raw arrays and scalar settings.
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("  \"instanceID\": \"").append(instanceID).append("\",\n");
        sb.append("  \"activityType\": ").append(activityType).append(",\n");
        sb.append("  \"previewTime\": ").append(previewTime).append(",\n");
        sb.append("  \"startTime\": ").append(startTime).append(",\n");
        sb.append("  \"settlementTime\": ").append(settlementTime).append(",\n");
        sb.append("  \"endTime\": ").append(endTime).append(",\n");
        sb.append("  \"tag\": \"").append(tag).append("\",\n");

        // 多语言标题字段
        sb.append("  \"title\": {");
        // The three localized maps are printed with the same loop; firstEntry places the separator
        // before every entry but the first.
        if (title != null) {
            boolean firstEntry = true;
            for (Map.Entry<String, String> entry : title.entrySet()) {
                if (!firstEntry) {
                    sb.append(", ");
                }
                sb.append("\"").append(entry.getKey()).append("\": \"").append(entry.getValue()).append("\"");
                firstEntry = false;
            }
        }
        sb.append("},\n");

        // Same rendering as title; order follows the HashMap, not the input.
        sb.append("  \"iconImage\": {");
        if (iconImage != null) {
            boolean firstEntry = true;
            for (Map.Entry<String, String> entry : iconImage.entrySet()) {
                if (!firstEntry) {
                    sb.append(", ");
                }
                sb.append("\"").append(entry.getKey()).append("\": \"").append(entry.getValue()).append("\"");
                firstEntry = false;
            }
        }
        sb.append("},\n");

        sb.append("  \"bgImage\": {");
        if (bgImage != null) {
            boolean firstEntry = true;
            for (Map.Entry<String, String> entry : bgImage.entrySet()) {
                if (!firstEntry) {
                    sb.append(", ");
                }
                sb.append("\"").append(entry.getKey()).append("\": \"").append(entry.getValue()).append("\"");
                firstEntry = false;
            }
        }
        sb.append("},\n");

        sb.append("  \"conditionTies\": ").append(conditionTies).append(",\n");
        sb.append("  \"conditionList\": [");

        // Each Condition's text is indented four spaces so it nests under conditionList.
        if (conditionList != null) {
            for (int i = 0; i < conditionList.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(conditionList.get(i).toString().replace("\n", "\n    "));
            }
        }

        sb.append("],\n");
        sb.append("  \"theme\": \"").append(theme).append("\",\n");
        sb.append("  \"themeId\": ").append(themeId).append(",\n");
        sb.append("  \"openRank\": ").append(openRank).append(",\n");
        sb.append("  \"advancedStoreId\": \"").append(advancedStoreId).append("\",\n");
        sb.append("  \"deluxeStoreId\": \"").append(deluxeStoreId).append("\",\n");
        sb.append("  \"smallGame\": \"").append(smallGame).append("\",\n");
        sb.append("  \"numGroup\": \"").append(numGroup).append("\",\n");
        sb.append("  \"pack\": \"").append(pack).append("\",\n");

        sb.append("  \"customPack\": \"").append(customPack).append("\",\n");
        sb.append("  \"customRank\": \"").append(customRank).append("\",\n");


        // Null packData prints as the bare word null; otherwise its whole block is indented by
        // four spaces.
        sb.append("  \"packData\": ").append(packData != null ? packData.toString().replace("\n", "\n    ") : "null").append(",\n");

        sb.append("  \"rewards\": [");

        // Rewards print in list order, comma-separated, each one indented like the other nested
        // items.
        if (rewards != null) {
            for (int i = 0; i < rewards.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(rewards.get(i).toString().replace("\n", "\n    "));
            }
        }

        sb.append("],\n");
        sb.append("  \"previewConditionTies\": ").append(previewConditionTies).append(",\n");
        sb.append("  \"previewConditionList\": [");

        if (previewConditionList != null) {
            for (int i = 0; i < previewConditionList.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(previewConditionList.get(i).toString().replace("\n", "\n    "));
            }
        }

        sb.append("],\n");
        sb.append("  \"clocks\": [");

        // Clocks already indent their own rewards, and this replace adds four more spaces, so
        // clock rewards end up two levels deep.
        if (clocks != null) {
            for (int i = 0; i < clocks.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(clocks.get(i).toString().replace("\n", "\n    "));
            }
        }

        sb.append("],\n");

        sb.append("  \"stages\": [");

        if (stages != null) {
            for (int i = 0; i < stages.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(stages.get(i).toString().replace("\n", "\n    "));
            }
        }

        sb.append("],\n");

        // Relies on the constructor having stored a JSONArray here; JSONArray.toString renders it
        // as compact JSON on one line.
        sb.append("  \"sevenDaysChallenges\": ").append(sevenDaysChallenges.toString()).append(",\n");

        // levelType prints as an empty pair of quotes when it was missing, because the constructor
        // replaced null with an empty string.
        sb.append("  \"levelType\": \"").append(levelType).append("\",\n");
        sb.append("  \"pointsNum\": \"").append(pointsNum).append("\",\n");


        // The raw arrays from cvs to task are appended as compact JSON through their own toString.
        sb.append("  \"cvs\": ").append(cvs.toString()).append(",\n");
        sb.append("  \"permit\": ").append(permit.toString()).append(",\n");
        sb.append("  \"collects\": ").append(collects.toString()).append(",\n");
        sb.append("  \"racingStages\": ").append(racingStages.toString()).append(",\n");
        sb.append("  \"milestone\": ").append(milestone.toString()).append(",\n");
        sb.append("  \"task\": ").append(task.toString()).append(",\n");

        // split, showPermit and pointsGroupId are parsed early in the constructor but are printed
        // here, after the raw arrays.
        sb.append("  \"split\": \"").append(split).append("\",\n");
        sb.append("  \"showPermit\": \"").append(showPermit).append("\",\n");
        sb.append("  \"pointsGroupId\": \"").append(pointsGroupId).append("\",\n");
        sb.append("  \"multipleRewards\": ").append(multipleRewards.toString()).append(",\n");

        sb.append("  \"pointsMultiplier\": \"").append(pointsMultiplier).append("\",\n");

        // robots and plRobots print as compact JSON arrays, empty when their keys were absent.
        sb.append("  \"robots\": ").append(robots.toString()).append(",\n");

        sb.append("  \"plRobots\": ").append(plRobots.toString()).append(",\n");

        sb.append("  \"racingRewards\": ").append(racingRewards.toString()).append(",\n");

        // Numeric settings from here to the end are appended as is; strings such as levelPropCount
        // print as null when missing.
        sb.append("  \"defaultPropCount\": ").append(defaultPropCount).append(",\n");

        sb.append("  \"levelPropCount\": ").append(levelPropCount).append(",\n");

        sb.append("  \"miningStages\": ").append(miningStages.toString()).append(",\n");

        sb.append("  \"failureCooldown\": ").append(failureCooldown).append(",\n");

        sb.append("  \"autoPopupInterval\": ").append(autoPopupInterval).append(",\n");
        // Raw arrays in this block also use JSONArray.toString, so an absent key prints as an
        // empty array.
        sb.append("  \"hundredElimStages\": ").append(hundredElimStages.toString()).append(",\n");
        sb.append("  \"magicPotionDefaultNum\": ").append(magicPotionDefaultNum).append(",\n");
        sb.append("  \"magicPotionStages\": ").append(magicPotionStages.toString()).append(",\n");
        sb.append("  \"getMagicPotionNum\": ").append(getMagicPotionNum.toString()).append(",\n");
        sb.append("  \"levelItem\": ").append(levelItem).append(",\n");
        sb.append("  \"costItem\": ").append(costItem).append(",\n");
        sb.append("  \"successThreshold\": ").append(successThreshold).append(",\n");
        sb.append("  \"adRevivalLimit\": ").append(adRevivalLimit).append(",\n");
        sb.append("  \"activityLimit\": ").append(activityLimit).append(",\n");
        sb.append("  \"firstGiftItem\": ").append(firstGiftItem).append(",\n");
        sb.append("  \"costStages\": ").append(costStages.toString()).append(",\n");

        // itemType prints as the word null when its key was missing, since the constructor leaves
        // it null.
        sb.append("  \"itemType\": ").append(itemType).append(",\n");
        sb.append("  \"initNum\": ").append(initNum).append(",\n");
        sb.append("  \"everyNum\": ").append(everyNum).append(",\n");
        sb.append("  \"activationLevelNum\": ").append(activationLevelNum).append("\n");

        // Closes the outer brace; the result is for display and logging and is not parsed back by
        // this class.
        sb.append("}");
        return sb.toString();
    }
}
