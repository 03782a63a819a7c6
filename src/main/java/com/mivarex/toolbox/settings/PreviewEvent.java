/*
 * Sends preview start and stop events for the side lights and the logo light. Each event is a
 * fresh string map passed to ExlightApi.sendExlightEvent. A start event carries the event name,
 * the target hub id and the preference key to query; a stop event carries only the name and hub
 * id, so stopping needs no key.
 */
package com.mivarex.toolbox.settings;

import com.mivarex.toolbox.ExlightApi;

import java.util.HashMap;

/**
 * Builds the preview event data for the Sides and Logo lights.
 */
public class PreviewEvent {
     static public class Sides {
         public static void start(String key) {
             HashMap<String, String> dataMap = new HashMap<>();
             dataMap.put(Constant.Event.KEY_NAME, Constant.Event.VAL_NAME_SIDES_PREVIEW_START);
             dataMap.put(Constant.Event.KEY_HUB_ID, Constant.EventHub.ID_SIDES_EVENT_HUB);
             // The key is stored as given, including null, since HashMap accepts null values.
             dataMap.put(Constant.Event.KEY_QUERY_PREFERENCE_KEY, key);
             ExlightApi.sendExlightEvent(dataMap);
         }

         public static void stop() {
             HashMap<String, String> dataMap = new HashMap<>();
             dataMap.put(Constant.Event.KEY_NAME, Constant.Event.VAL_NAME_SIDES_PREVIEW_ENDED);
             dataMap.put(Constant.Event.KEY_HUB_ID, Constant.EventHub.ID_SIDES_EVENT_HUB);
             ExlightApi.sendExlightEvent(dataMap);
         }
     }

    static public class Logo {
        public static void start(String key) {
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put(Constant.Event.KEY_NAME, Constant.Event.VAL_NAME_LOGO_PREVIEW_START);
            dataMap.put(Constant.Event.KEY_HUB_ID, Constant.EventHub.ID_LOGO_EVENT_HUB);
            dataMap.put(Constant.Event.KEY_QUERY_PREFERENCE_KEY, key);
            ExlightApi.sendExlightEvent(dataMap);
        }

        public static void stop() {
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put(Constant.Event.KEY_NAME, Constant.Event.VAL_NAME_LOGO_PREVIEW_ENDED);
            dataMap.put(Constant.Event.KEY_HUB_ID, Constant.EventHub.ID_LOGO_EVENT_HUB);
            ExlightApi.sendExlightEvent(dataMap);
        }
    }
}
