package com.mivarex.toolbox.settings;

import com.mivarex.toolbox.ExlightApi;

import java.util.HashMap;

/**
 * Builds the preview event data for the Sides and Logo lights.
 */
public class PreviewEvent {
     /**
      * Each call builds a map naming the event and its hub. start also carries the key of the
      * preference being previewed.
      */
     static public class Sides {
         public static void start(String key) {
             HashMap<String, String> dataMap = new HashMap<>();
             dataMap.put("name", "sides_preview_start");
             dataMap.put("hub_id", "SidesEventHub");
             dataMap.put("preference_key", key);
             ExlightApi.sendExlightEvent(dataMap);
         }

         public static void stop() {
             HashMap<String, String> dataMap = new HashMap<>();
             dataMap.put("name", "sides_preview_ended");
             dataMap.put("hub_id", "SidesEventHub");
             ExlightApi.sendExlightEvent(dataMap);
         }
     }

    /**
     * Same layout as Sides, with logo event names and LogoEventHub.
     */
    static public class Logo {
        public static void start(String key) {
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("name", "logo_preview_start");
            dataMap.put("hub_id", "LogoEventHub");
            dataMap.put("preference_key", key);
            ExlightApi.sendExlightEvent(dataMap);
        }

        public static void stop() {
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("name", "logo_preview_ended");
            dataMap.put("hub_id", "LogoEventHub");
            ExlightApi.sendExlightEvent(dataMap);
        }
    }
}
