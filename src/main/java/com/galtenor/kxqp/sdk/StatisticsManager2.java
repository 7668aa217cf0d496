/*
 * Has one manager instance and many event objects, told apart by the manager flag. A setter called
 * on the manager starts a new event and records into it. A setter called on an event records into
 * that event and returns the same object, so chains keep building one event. Values stay in
 * insertion order. Delivery derives the category and action from the first two numeric values and
 * sends all values as JSON. Delivery does not clear the values, so each further delivery call
 * sends the same event again.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.util.Log;

import com.galtenor.staticslio.bean.StatBean;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's statistics events. getInstance() is the manager; each of its builder calls
 * (newEvent, newBuilder, builder, create, ...) starts an event, whose setters record named values
 * in call order. A call that takes a Context (send, report, post, upload, ...) hands the event to
 * the statistics store of com.galtenor.staticslio: the first two numeric values are the event's
 * category and action, and all values go as its JSON value.
 */
public class StatisticsManager2 {
    private static final String TAG = "StatisticsManager2";
    /**
     * The shared manager, created lazily by getInstance; it records no values of its own.
     */
    private static StatisticsManager2 instance;

    /**
     * True for a manager, false for an event. It decides whether put records a value or starts a
     * new event.
     */
    private final boolean manager;
    /**
     * Insertion-ordered, and the order decides which numbers become the category and action.
     * Putting an existing key replaces its value but keeps its first position.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();
    /**
     * Set only by the public constructor; delivery falls back to it when it gets no context.
     */
    private Context context;

    /**
     * Builds a manager holding an application context. Events it starts are new objects that do
     * not carry this context.
     */
    public StatisticsManager2(Context context) {
        this(true);
        this.context = context == null ? null : context.getApplicationContext();
    }

    StatisticsManager2(boolean manager) {
        this.manager = manager;
    }

    /**
     * Created once under the class lock, so concurrent first calls share one manager.
     */
    public static synchronized StatisticsManager2 getInstance() {
        if (instance == null) {
            instance = new StatisticsManager2(true);
        }
        return instance;
    }

    public static StatisticsManager2 get() {
        return getInstance();
    }

    /** An event started from the manager; on an event, the event itself. */
    private StatisticsManager2 startEvent() {
        // Called on an event, a builder call such as newEvent returns the event itself and does
        // not reset its values.
        return manager ? new StatisticsManager2(false) : this;
    }

    private StatisticsManager2 put(String name, Object value) {
        // On the manager, a setter starts and fills a fresh event. For example,
        // getInstance().setCode(5) returns a new event holding code=5, and the manager stays
        // empty.
        if (manager) {
            return new StatisticsManager2(false).put(name, value);
        }
        values.put(name, value);
        return this;
    }

    /**
     * Returns the live map, not a copy, so changes made through it change what is delivered.
     */
    public Map<String, Object> getValues() {
        return values;
    }

    /** The event's category and action: its first two numeric values (0 where missing). */
    int[] keys() {
        // Counts only Number values. The Boolean markers and Strings are skipped. intValue
        // truncates long and double values.
        List<Integer> numbers = new ArrayList<>();
        for (Object v : values.values()) {
            if (v instanceof Number) {
                numbers.add(((Number) v).intValue());
            }
        }
        // Example: pageId 12, subId 3, param 7 gives [12, 3]. An event whose only number is code
        // 460 gives [460, 0].
        return new int[]{numbers.size() > 0 ? numbers.get(0) : 0, numbers.size() > 1 ? numbers.get(1) : 0};
    }

    private void deliver(Context context, String how) {
        if (context == null) {
            // The order is the given context, then this object's own, then the shared instance's.
            context = this.context != null ? this.context : instance != null ? instance.context : null;
        }
        if (context == null) {
            // With no context at all, the event is logged and lost.
            Log.w(TAG, how + ": no context, event dropped " + values);
            return;
        }
        int[] keys = keys();
        // Every recorded value goes into the JSON, markers included. For example:
        // {"code":460,"eventName":"x","value":"a,b"}.
        String value = new JSONObject(values).toString();
        com.galtenor.staticslio.StatisticsManager2 store =
                com.galtenor.staticslio.StatisticsManager2.getInstance(context.getApplicationContext());
        // When the store is not available, nothing is reported and no error is raised.
        if (store != null) {
            store.report(new StatBean(keys[0], keys[1], value));
        }
    }

    /** The builder that newBuilder() starts; the setters a caller keeps it by return it. */
    public static class Builder extends StatisticsManager2 {
        Builder() {
            // Built as an event, so its setters record into itself and never start another event.
            super(false);
        }

        @Override
        public Builder setDescription(Object value) {
            // Overridden only to return Builder, so chains keep the Builder type. The value goes
            // under the same key as in the base class.
            super.setDescription(value);
            return this;
        }

        @Override
        public Builder setEventId(Object value) {
            super.setEventId(value);
            return this;
        }
    }

    /**
     * action and setAction share the key "action": the last value wins, but it stays in the first
     * position.
     */
    public StatisticsManager2 action(Object value) {
        return put("action", value);
    }

    /**
     * Marker setters like this one record Boolean true under their own name and never count toward
     * the category or action.
     */
    public StatisticsManager2 asClick() {
        return put("asClick", true);
    }

    public StatisticsManager2 asImpression() {
        return put("asImpression", true);
    }

    public StatisticsManager2 asRequest() {
        return put("asRequest", true);
    }

    public StatisticsManager2 asShow() {
        return put("asShow", true);
    }

    /**
     * The no-argument build starts an event; build(Context) instead delivers this object.
     */
    public StatisticsManager2 build() {
        return startEvent();
    }

    public StatisticsManager2 build(Context context) {
        deliver(context, "build");
        return this;
    }

    public StatisticsManager2 buildAction() {
        return put("buildAction", true);
    }

    public StatisticsManager2 buildAndReport(Context context) {
        deliver(context, "buildAndReport");
        return this;
    }

    public StatisticsManager2 buildClick() {
        return put("buildClick", true);
    }

    public StatisticsManager2 buildEvent() {
        return put("buildEvent", true);
    }

    public StatisticsManager2 buildExtra() {
        return put("buildExtra", true);
    }

    public StatisticsManager2 buildImmediate() {
        return put("buildImmediate", true);
    }

    public StatisticsManager2 buildImmediate(Context context) {
        deliver(context, "buildImmediate");
        return this;
    }

    public StatisticsManager2 buildImmediately() {
        return put("buildImmediately", true);
    }

    public StatisticsManager2 buildImpression() {
        return put("buildImpression", true);
    }

    public StatisticsManager2 buildOnce() {
        return put("buildOnce", true);
    }

    public StatisticsManager2 buildUserAction() {
        return put("buildUserAction", true);
    }

    /**
     * Like create, getBuilder, newRequest and the other event starters, this is an alias of
     * startEvent.
     */
    public StatisticsManager2 builder() {
        return startEvent();
    }

    public StatisticsManager2 clicked() {
        return put("clicked", true);
    }

    public StatisticsManager2 commitEvent() {
        return put("commitEvent", true);
    }

    /**
     * Shares the key "count" with setCount.
     */
    public StatisticsManager2 count(Object value) {
        return put("count", value);
    }

    public StatisticsManager2 create() {
        return startEvent();
    }

    public StatisticsManager2 createBuilder() {
        return startEvent();
    }

    public StatisticsManager2 createEvent() {
        return startEvent();
    }

    /**
     * Shares the key "description" with setDescription, including Builder's override.
     */
    public StatisticsManager2 description(Object value) {
        return put("description", value);
    }

    public StatisticsManager2 display() {
        return put("display", true);
    }

    public StatisticsManager2 enterEvent() {
        return put("enterEvent", true);
    }

    public StatisticsManager2 entered() {
        return put("entered", true);
    }

    public StatisticsManager2 error() {
        return put("error", true);
    }

    public StatisticsManager2 event() {
        return put("event", true);
    }

    /**
     * Shares the key "eventId" with both setEventId overloads.
     */
    public StatisticsManager2 eventId(Object value) {
        return put("eventId", value);
    }

    public StatisticsManager2 exitEvent() {
        return put("exitEvent", true);
    }

    public StatisticsManager2 extra(Object value) {
        return put("extra", value);
    }

    public StatisticsManager2 getBuilder() {
        return startEvent();
    }

    public StatisticsManager2 getEvent() {
        return startEvent();
    }

    public StatisticsManager2 mainKey(Object value) {
        return put("mainKey", value);
    }

    public StatisticsManager2 mainKey(Object value, boolean flag) {
        // The flag goes in before the value, so "mainKey_flag" comes before "mainKey" in the map.
        // Being Boolean, it does not shift the category and action.
        put("mainKey_flag", flag);
        return put("mainKey", value);
    }

    public StatisticsManager2 markAdClick() {
        return put("markAdClick", true);
    }

    public StatisticsManager2 markAdExposure() {
        return put("markAdExposure", true);
    }

    public StatisticsManager2 markContentClick() {
        return put("markContentClick", true);
    }

    public StatisticsManager2 markContentExposure() {
        return put("markContentExposure", true);
    }

    public StatisticsManager2 markDataMoveClick() {
        return put("markDataMoveClick", true);
    }

    public StatisticsManager2 markFailure() {
        return put("markFailure", true);
    }

    public StatisticsManager2 markLoadError() {
        return put("markLoadError", true);
    }

    public StatisticsManager2 markLoadFailed() {
        return put("markLoadFailed", true);
    }

    public StatisticsManager2 markLoadSuccess() {
        return put("markLoadSuccess", true);
    }

    public StatisticsManager2 markPrivateClick() {
        return put("markPrivateClick", true);
    }

    public StatisticsManager2 markRequest() {
        return put("markRequest", true);
    }

    public StatisticsManager2 markSpeedModeClick() {
        return put("markSpeedModeClick", true);
    }

    public StatisticsManager2 markStreamAdOn() {
        return put("markStreamAdOn", true);
    }

    public StatisticsManager2 markSuccess() {
        return put("markSuccess", true);
    }

    /**
     * Always a new Builder, even when called on an event, so it holds none of this event's values.
     */
    public Builder newBuilder() {
        return new Builder();
    }

    /**
     * The starter used by EventLogger and PageMonitor through getInstance().
     */
    public StatisticsManager2 newEvent() {
        return startEvent();
    }

    public StatisticsManager2 newRequest() {
        return startEvent();
    }

    /**
     * Shares the key "pageId" with setPageId.
     */
    public StatisticsManager2 pageId(Object value) {
        return put("pageId", value);
    }

    public StatisticsManager2 params(Object value) {
        return put("params", value);
    }

    /**
     * The position and option markers only record true; they carry no number.
     */
    public StatisticsManager2 positionEight() {
        return put("positionEight", true);
    }

    public StatisticsManager2 positionFour() {
        return put("positionFour", true);
    }

    public StatisticsManager2 positionNine() {
        return put("positionNine", true);
    }

    public StatisticsManager2 positionOne() {
        return put("positionOne", true);
    }

    public StatisticsManager2 positionSeven() {
        return put("positionSeven", true);
    }

    public StatisticsManager2 positionSix() {
        return put("positionSix", true);
    }

    public StatisticsManager2 positionThree() {
        return put("positionThree", true);
    }

    public StatisticsManager2 positionTwo() {
        return put("positionTwo", true);
    }

    /**
     * Every delivery alias runs the same delivery. The name passed is used only in the log line
     * for a dropped event.
     */
    public StatisticsManager2 post(Context context) {
        deliver(context, "post");
        return this;
    }

    public StatisticsManager2 proceeded() {
        return put("proceeded", true);
    }

    /**
     * Returns this object, so a chain can deliver and go on adding values for a later delivery.
     */
    public StatisticsManager2 report(Context context) {
        deliver(context, "report");
        return this;
    }

    public StatisticsManager2 reportEvent(Context context) {
        deliver(context, "reportEvent");
        return this;
    }

    public StatisticsManager2 reportImmediately(Context context) {
        deliver(context, "reportImmediately");
        return this;
    }

    public StatisticsManager2 reportNow(Context context) {
        deliver(context, "reportNow");
        return this;
    }

    public StatisticsManager2 send(Context context) {
        deliver(context, "send");
        return this;
    }

    public StatisticsManager2 sendNow(Context context) {
        deliver(context, "sendNow");
        return this;
    }

    public StatisticsManager2 sendRealTime(Context context) {
        deliver(context, "sendRealTime");
        return this;
    }

    /**
     * Same key as action; whichever of the two was called last wins.
     */
    public StatisticsManager2 setAction(Object value) {
        return put("action", value);
    }

    public StatisticsManager2 setActionId(Object value) {
        return put("actionId", value);
    }

    public StatisticsManager2 setAdPlat(Object value) {
        return put("adPlat", value);
    }

    public StatisticsManager2 setBody(Object value) {
        return put("body", value);
    }

    public StatisticsManager2 setButtonId(Object value) {
        return put("buttonId", value);
    }

    public StatisticsManager2 setCategory(Object value) {
        return put("category", value);
    }

    public StatisticsManager2 setCategoryWithFlag(Object value, boolean flag) {
        // The flag is stored under its own "_flag" key just before the value; the same holds for
        // the other flag overloads.
        put("categoryWithFlag_flag", flag);
        return put("categoryWithFlag", value);
    }

    public StatisticsManager2 setChannel(Object value) {
        return put("channel", value);
    }

    public StatisticsManager2 setCode(Object value) {
        return put("code", value);
    }

    public StatisticsManager2 setCount(Object value) {
        return put("count", value);
    }

    public StatisticsManager2 setData(Object value) {
        return put("data", value);
    }

    public StatisticsManager2 setDefaultValue() {
        return put("defaultValue", true);
    }

    public StatisticsManager2 setDelay(Object value) {
        return put("delay", value);
    }

    public StatisticsManager2 setDesc(Object value) {
        return put("desc", value);
    }

    public StatisticsManager2 setDescription(Object value) {
        return put("description", value);
    }

    public StatisticsManager2 setDialogId(Object value, boolean flag) {
        // For a numeric dialog id with no earlier number, the Boolean flag before it does not
        // count, so the id becomes the category.
        put("dialogId_flag", flag);
        return put("dialogId", value);
    }

    public StatisticsManager2 setDuration(Object value) {
        return put("duration", value);
    }

    public StatisticsManager2 setEvent(Object value) {
        return put("event", value);
    }

    public StatisticsManager2 setEvent(Object value, boolean flag) {
        // Shares "event" with the marker event(). Calling event() and then setEvent(5) replaces
        // true with 5 in the same position, so 5 may then become a key number.
        put("event_flag", flag);
        return put("event", value);
    }

    public StatisticsManager2 setEventId(Object value) {
        return put("eventId", value);
    }

    public StatisticsManager2 setEventId(Object value, boolean flag) {
        put("eventId_flag", flag);
        return put("eventId", value);
    }

    public StatisticsManager2 setEventKey(Object value) {
        return put("eventKey", value);
    }

    /**
     * EventLogger passes a String here, so the name never counts as a key number.
     */
    public StatisticsManager2 setEventName(Object value) {
        return put("eventName", value);
    }

    public StatisticsManager2 setEventType(Object value) {
        return put("eventType", value);
    }

    public StatisticsManager2 setEventValue(Object value) {
        return put("eventValue", value);
    }

    public StatisticsManager2 setExtra(Object value) {
        return put("extra", value);
    }

    public StatisticsManager2 setExtraId(Object value) {
        return put("extraId", value);
    }

    public StatisticsManager2 setExtraParam(Object value) {
        return put("extraParam", value);
    }

    public StatisticsManager2 setExtraText(Object value) {
        return put("extraText", value);
    }

    public StatisticsManager2 setExtras(Object value) {
        return put("extras", value);
    }

    public StatisticsManager2 setFailed() {
        return put("failed", true);
    }

    public StatisticsManager2 setFailure() {
        return put("failure", true);
    }

    public StatisticsManager2 setFinishClicked() {
        return put("finishClicked", true);
    }

    public StatisticsManager2 setFirstKey(Object value) {
        return put("firstKey", value);
    }

    public StatisticsManager2 setFirstKeyWithFlag(Object value, boolean flag) {
        put("firstKeyWithFlag_flag", flag);
        return put("firstKeyWithFlag", value);
    }

    public StatisticsManager2 setFlag() {
        return put("flag", true);
    }

    public StatisticsManager2 setFunction(Object value) {
        return put("function", value);
    }

    public StatisticsManager2 setFunction(Object value, boolean flag) {
        put("function_flag", flag);
        return put("function", value);
    }

    public StatisticsManager2 setId(Object value) {
        return put("id", value);
    }

    public StatisticsManager2 setIndex(Object value) {
        return put("index", value);
    }

    public StatisticsManager2 setIntKey(Object value) {
        return put("intKey", value);
    }

    /**
     * setIntKey0() and setIntKey0(Object) share "intKey0". The later call sets the value, and the
     * first call fixes the position.
     */
    public StatisticsManager2 setIntKey0() {
        return put("intKey0", true);
    }

    public StatisticsManager2 setIntKey0(Object value) {
        return put("intKey0", value);
    }

    /**
     * Both setIntKey1 overloads share "intKey1" in the same way.
     */
    public StatisticsManager2 setIntKey1() {
        return put("intKey1", true);
    }

    public StatisticsManager2 setIntKey1(Object value) {
        return put("intKey1", value);
    }

    public StatisticsManager2 setIntKey2() {
        return put("intKey2", true);
    }

    public StatisticsManager2 setIntValue(Object value) {
        return put("intValue", value);
    }

    public StatisticsManager2 setJumpClicked() {
        return put("jumpClicked", true);
    }

    public StatisticsManager2 setKey(Object value) {
        return put("key", value);
    }

    public StatisticsManager2 setKey1(Object value) {
        return put("key1", value);
    }

    public StatisticsManager2 setKey2(Object value) {
        return put("key2", value);
    }

    public StatisticsManager2 setKey3(Object value) {
        return put("key3", value);
    }

    public StatisticsManager2 setLabel(Object value) {
        return put("label", value);
    }

    public StatisticsManager2 setModule(Object value) {
        return put("module", value);
    }

    public StatisticsManager2 setName(Object value) {
        return put("name", value);
    }

    public StatisticsManager2 setNextStepClicked() {
        return put("nextStepClicked", true);
    }

    public StatisticsManager2 setOpCode(Object value) {
        return put("opCode", value);
    }

    public StatisticsManager2 setOperation(Object value) {
        return put("operation", value);
    }

    public StatisticsManager2 setPackage(Object value) {
        return put("package", value);
    }

    public StatisticsManager2 setPage(Object value) {
        return put("page", value);
    }

    public StatisticsManager2 setPage(Object value, boolean flag) {
        put("page_flag", flag);
        return put("page", value);
    }

    /**
     * PageMonitor sets this first, so its page number becomes the category.
     */
    public StatisticsManager2 setPageId(Object value) {
        return put("pageId", value);
    }

    public StatisticsManager2 setPageShown() {
        return put("pageShown", true);
    }

    /**
     * "param" differs from "params", which setParams and params() share.
     */
    public StatisticsManager2 setParam(Object value) {
        return put("param", value);
    }

    public StatisticsManager2 setParams(Object value) {
        return put("params", value);
    }

    /**
     * EventLogger passes the package as a String, so it never counts as a key number.
     */
    public StatisticsManager2 setPkgName(Object value) {
        return put("pkgName", value);
    }

    public StatisticsManager2 setPlat(Object value) {
        return put("plat", value);
    }

    public StatisticsManager2 setPlatform(Object value) {
        return put("platform", value);
    }

    public StatisticsManager2 setPosition(Object value) {
        return put("position", value);
    }

    public StatisticsManager2 setPositionId(Object value) {
        return put("positionId", value);
    }

    public StatisticsManager2 setPriKey(Object value) {
        return put("priKey", value);
    }

    public StatisticsManager2 setPriKey1(Object value) {
        return put("priKey1", value);
    }

    public StatisticsManager2 setPriKey2(Object value) {
        return put("priKey2", value);
    }

    public StatisticsManager2 setPriKey3(Object value) {
        return put("priKey3", value);
    }

    public StatisticsManager2 setPrimaryKey(Object value) {
        return put("primaryKey", value);
    }

    public StatisticsManager2 setRankType(Object value) {
        return put("rankType", value);
    }

    public StatisticsManager2 setSceneId(Object value) {
        return put("sceneId", value);
    }

    public StatisticsManager2 setSecKey(Object value) {
        return put("secKey", value);
    }

    public StatisticsManager2 setSecondKey(Object value) {
        return put("secondKey", value);
    }

    public StatisticsManager2 setSecondaryKey(Object value) {
        return put("secondaryKey", value);
    }

    public StatisticsManager2 setSource(Object value) {
        return put("source", value);
    }

    public StatisticsManager2 setStatName(Object value) {
        return put("statName", value);
    }

    public StatisticsManager2 setState1() {
        return put("state1", true);
    }

    public StatisticsManager2 setState2() {
        return put("state2", true);
    }

    public StatisticsManager2 setState3() {
        return put("state3", true);
    }

    public StatisticsManager2 setState4() {
        return put("state4", true);
    }

    public StatisticsManager2 setState5() {
        return put("state5", true);
    }

    public StatisticsManager2 setState6() {
        return put("state6", true);
    }

    public StatisticsManager2 setState7() {
        return put("state7", true);
    }

    public StatisticsManager2 setStrategyId(Object value) {
        return put("strategyId", value);
    }

    public StatisticsManager2 setStringKey(Object value) {
        return put("stringKey", value);
    }

    public StatisticsManager2 setStringKey0(Object value) {
        return put("stringKey0", value);
    }

    public StatisticsManager2 setStringKey1(Object value) {
        return put("stringKey1", value);
    }

    public StatisticsManager2 setStringValue(Object value) {
        return put("stringValue", value);
    }

    public StatisticsManager2 setSubCategory(Object value) {
        return put("subCategory", value);
    }

    /**
     * In PageMonitor this comes second, so the entrance becomes the action.
     */
    public StatisticsManager2 setSubId(Object value) {
        return put("subId", value);
    }

    public StatisticsManager2 setSubType(Object value) {
        return put("subType", value);
    }

    public StatisticsManager2 setSucceeded() {
        return put("succeeded", true);
    }

    public StatisticsManager2 setSuccess() {
        return put("success", true);
    }

    public StatisticsManager2 setTargetId(Object value) {
        return put("targetId", value);
    }

    public StatisticsManager2 setThirdKey(Object value) {
        return put("thirdKey", value);
    }

    public StatisticsManager2 setType(Object value) {
        return put("type", value);
    }

    public StatisticsManager2 setUid(Object value) {
        return put("uid", value);
    }

    /**
     * EventLogger stores its comma-joined String here, so it only appears in the JSON.
     */
    public StatisticsManager2 setValue(Object value) {
        return put("value", value);
    }

    public StatisticsManager2 subKey(Object value) {
        return put("subKey", value);
    }

    /**
     * submit, upload and uploadNow deliver like send; none of them clears the values.
     */
    public StatisticsManager2 submit(Context context) {
        deliver(context, "submit");
        return this;
    }

    public StatisticsManager2 upload(Context context) {
        deliver(context, "upload");
        return this;
    }

    public StatisticsManager2 uploadNow(Context context) {
        deliver(context, "uploadNow");
        return this;
    }

    public StatisticsManager2 viewed() {
        return put("viewed", true);
    }

    /**
     * The option markers, like the position markers, add true under their own names and never
     * change the key numbers.
     */
    public StatisticsManager2 withEighthOption() {
        return put("withEighthOption", true);
    }

    public StatisticsManager2 withFirstOption() {
        return put("withFirstOption", true);
    }

    public StatisticsManager2 withFourthOption() {
        return put("withFourthOption", true);
    }

    public StatisticsManager2 withNinthOption() {
        return put("withNinthOption", true);
    }

    public StatisticsManager2 withSecondOption() {
        return put("withSecondOption", true);
    }

    public StatisticsManager2 withSeventhOption() {
        return put("withSeventhOption", true);
    }

    public StatisticsManager2 withSixthOption() {
        return put("withSixthOption", true);
    }

    public StatisticsManager2 withThirdOption() {
        return put("withThirdOption", true);
    }
}
