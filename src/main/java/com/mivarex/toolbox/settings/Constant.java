/*
 * Holds the fixed string, boolean and int values shared across the toolbox settings code, grouped
 * into static nested classes: event hub ids, event keys and event names, render ids, animator ids,
 * stored-setting keys with their defaults, product types and settings values. Every field is a
 * public static final primitive or String set from a constant expression, so the compiler inlines
 * each value into the classes that reference it; a changed value reaches them only after they are
 * recompiled. The only links between groups are DB's default animation names, which are taken from
 * Animator ids, and DEFAULT_CYC_DUR_LV, which is taken from CYC_DUR_LV_NORMAL. There are no
 * methods or mutable state, so no call order applies.
 */
package com.mivarex.toolbox.settings;

public class Constant {

    /**
     * As a static final boolean constant, an if on it is resolved when compiling, so setting it to
     * false lets javac leave the guarded code out of the class files that test it.
     */
    public static final boolean DEBUG_ON = true;

    public static final String EXLIGHT_SERVICE_NAME = "exlight";
    /**
     * The native library name has no lib prefix or .so suffix, which is the form
     * System.loadLibrary takes if it is passed there.
     */
    public static final String EXLIGHT_SERVICE_JNI_LIB_NAME = "exlight_jni";

    /**
     * String.equals is case-sensitive, so a hub id must match this exact text; ID_FASTMMI is all
     * capitals while the other two are mixed case.
     */
    public static class EventHub {
        public static final String ID_FASTMMI = "FASTMMI";
        public static final String ID_LOGO_EVENT_HUB = "LogoEventHub";
        public static final String ID_SIDES_EVENT_HUB = "SidesEventHub";
    }

    public static class Event {

        /**
         * Every key text in Event is distinct from the others, so no two key constants name the
         * same field.
         */
        public static final String KEY_HUB_ID = "hub_id";
        public static final String KEY_NAME = "name";

        public static final String KEY_QUERY_ANIMATE_ID = "animate_id";

        public static final String KEY_QUERY_PALLET = "pallet";
        public static final String KEY_QUERY_CALLBACK_DELAY = "callback_delay";
        public static final String KEY_QUERY_LOOP = "loop";
        /**
         * The texts durlv and dclv are shorter than their constant names, so a search for the
         * field name will not find places where the raw text is used.
         */
        public static final String KEY_QUERY_DURATION_LV = "durlv";
        public static final String KEY_QUERY_DCLV = "dclv";

        public static final String KEY_QUERY_MULTI_COLOR = "multi_color";

        public static final String KEY_QUERY_DB_COLUMN_KEY = "db_column_key";
        public static final String KEY_QUERY_DB_COLUMN_VAL = "db_column_val";

        /**
         * preference_key differs from every Settings.VAL_QUERY_PREFERENCE_ text, each of which is
         * preference_ followed by a topic.
         */
        public static final String KEY_QUERY_PREFERENCE_KEY = "preference_key";

        public static final String KEY_QUERY_SESSION = "session";
        public static final String KEY_QUERY_INCOMING_CALL_NUMBER = "incoming_call_number";


        /**
         * Most names come in pairs ending in _start and _ended; the logo screen pair ends in _on
         * and _off instead.
         */
        public static final String VAL_NAME_LOGO_PREVIEW_START = "logo_preview_start";
        public static final String VAL_NAME_LOGO_PREVIEW_ENDED = "logo_preview_ended";

        public static final String VAL_NAME_LOGO_SCREEN_ON = "logo_screen_on";
        public static final String VAL_NAME_LOGO_SCREEN_OFF = "logo_screen_off";

        /**
         * Every sides name begins with sides_, and each sides feature, down to sharkspace, has
         * both a _start and an _ended text.
         */
        public static final String VAL_NAME_SIDES_CHARGING_START = "sides_charging_start";
        public static final String VAL_NAME_SIDES_CHARGING_ENDED = "sides_charging_ended";
        public static final String VAL_NAME_SIDES_ALARM_START = "sides_alarm_start";
        public static final String VAL_NAME_SIDES_ALARM_ENDED = "sides_alarm_ended";
        public static final String VAL_NAME_SIDES_NOTIFICATION_START = "sides_notification_start";
        public static final String VAL_NAME_SIDES_NOTIFICATION_ENDED = "sides_notification_ended";
        public static final String VAL_NAME_SIDES_INCOMING_CALL_START = "sides_incoming_call_start";
        public static final String VAL_NAME_SIDES_INCOMING_CALL_ENDED = "sides_incoming_call_ended";
        public static final String VAL_NAME_SIDES_GAME_PAD_START = "sides_game_pad_start";
        public static final String VAL_NAME_SIDES_GAME_PAD_ENDED = "sides_game_pad_ended";
        public static final String VAL_NAME_SIDES_GAME_AI_START = "sides_game_ai_start";
        public static final String VAL_NAME_SIDES_GAME_AI_ENDED = "sides_game_ai_ended";

        public static final String VAL_NAME_SIDES_PERFECT_WORLD_START = "sides_perfect_world_start";
        public static final String VAL_NAME_SIDES_PERFECT_WORLD_ENDED = "sides_perfect_world_ended";

        public static final String VAL_NAME_SIDES_PREVIEW_START = "sides_preview_start";
        public static final String VAL_NAME_SIDES_PREVIEW_ENDED = "sides_preview_ended";


        public static final String VAL_NAME_SIDES_MUSIC_START = "sides_music_start";
        public static final String VAL_NAME_SIDES_MUSIC_ENDED = "sides_music_ended";

        public static final String VAL_NAME_SIDES_SHARKSPACE_START = "sides_sharkspace_start";
        public static final String VAL_NAME_SIDES_SHARKSPACE_ENDED = "sides_sharkspace_ended";


        /**
         * From here on, names are grouped by a leading token (sm_, db_, ehm_, rdm_) instead of by
         * feature, and none has a paired ending.
         */
        public static final String VAL_NAME_SM_REFRESH_STATE = "sm_refresh_state";

        /**
         * These two names line up with KEY_QUERY_DB_COLUMN_KEY and KEY_QUERY_DB_COLUMN_VAL only by
         * their wording; no field here ties them together.
         */
        public static final String VAL_NAME_DB_SET_VALUE = "db_set_value";
        public static final String VAL_NAME_DB_GET_VALUE = "db_get_value";

        public static final String VAL_NAME_EHM_INIT = "ehm_init";
        public static final String VAL_NAME_EHM_REGISTER = "ehm_register";
        public static final String VAL_NAME_EHM_UNREGISTER = "ehm_unregister";
        public static final String VAL_NAME_EHM_EVENT_CALLBACK = "ehm_event_callback";

        public static final String VAL_NAME_RDM_DETACH_ANIMATOR = "rdm_detach_animator";

    }


    /**
     * Each Render id text is distinct; all of them end in _render except render_root and
     * hal_render_group.
     */
    public static class Render {

        public static final String ID_RENDER_ROOT = "render_root";
        public static final String ID_FRAME_RENDER = "frame_render";
        public static final String ID_BLE_RENDER = "ble_render";
        public static final String ID_HAL_LOGO_RENDER = "hal_logo_render";
        public static final String ID_HAL_RENDER_GROUP = "hal_render_group";
        public static final String ID_HAL_SIDES_RENDER = "hal_sides_render";
    }


    /**
     * Animator ids are lower-case texts beginning with sides_ or logo_, and that prefix is the
     * only thing in the code that ties an id to its group.
     */
    public static class Animator {

        public static final String ID_SIDES_OFF = "sides_off";
        public static final String ID_SIDES_EXCHANGE = "sides_exchange";
        public static final String ID_SIDES_RHYTHM = "sides_rhythm";
        public static final String ID_SIDES_KEEP_ON = "sides_keep_on";
        public static final String ID_SIDES_RAINBOW = "sides_rainbow";
        public static final String ID_SIDES_GATHER = "sides_gather";
        public static final String ID_SIDES_SPREAD = "sides_spread";
        public static final String ID_SIDES_FLOW = "sides_flow";
        public static final String ID_SIDES_STAR_LIGHT = "sides_star_light";
        public static final String ID_SIDES_BREATH = "sides_breath";
        public static final String ID_SIDES_FULSE = "sides_fulse";
        public static final String ID_SIDES_FASTSPEED = "sides_fastspeed";
        public static final String ID_SIDES_FIREWORKS = "sides_fireworks";
        public static final String ID_SIDES_FLOW_BOTH_WAY = "sides_flow_both_way";


        /**
         * Each of these nine ids is used once as a DB default animation name.
         * ID_SIDES_DEFAULT_INCOMING_CALL's text is sides_default_incomingcall, with no inner
         * underscore, so a literal match must use that spelling.
         */
        public static final String ID_SIDES_DEFAULT_BOOT = "sides_default_boot";
        public static final String ID_SIDES_DEFAULT_CHARGING = "sides_default_charging";
        public static final String ID_SIDES_DEFAULT_MUSIC = "sides_default_music";
        public static final String ID_SIDES_DEFAULT_CHARGING2 = "sides_default_charging2";
        public static final String ID_SIDES_DEFAULT_NOTIFICATION = "sides_default_notification";
        public static final String ID_SIDES_DEFAULT_INCOMING_CALL = "sides_default_incomingcall";
        public static final String ID_SIDES_DEFAULT_ALARM = "sides_default_alarm";
        public static final String ID_SIDES_DEFAULT_GAMEPADKEY = "sides_default_gamepadkey";
        public static final String ID_SIDES_DEFAULT_SHARKSPACE = "sides_default_sharkspace";


        /**
         * No DB default points at these game ids or at the music ids below.
         */
        public static final String ID_SIDES_GAME_LOADING = "sides_game_loading";
        public static final String ID_SIDES_GAME_VICTORY = "sides_game_victory";
        public static final String ID_SIDES_GAME_NORMAL_KILL = "sides_game_normal_kill";
        public static final String ID_SIDES_GAME_SPECIAL_KILL = "sides_game_special_kill";
        public static final String ID_SIDES_GAME_ANIM_FRAME = "sides_game_anim_frame";

        public static final String ID_SIDES_SIDE_TO_CENTER_MUSIC = "sides_side_to_center_music";

        public static final String ID_SIDES_SINGLE_MOVING_MUSIC = "sides_single_moving_music";
        public static final String ID_SIDES_SINGLE_MUSIC = "sides_single_music";



        /**
         * ID_LOGO_BREATH is the one of these four ids that DB uses as the logo default.
         */
        public static final String ID_LOGO_OFF = "logo_off";
        public static final String ID_LOGO_BREATH = "logo_breath";
        public static final String ID_LOGO_KEEP_ON = "logo_keep_on";
        public static final String ID_LOGO_RAINBOW = "logo_rainbow";
    }

    /**
     * Stored-setting keys come in per-feature sets for nine features: charging, charging2, alarm,
     * notification, incoming call, gamepad key, music, sharkspace and logo. Defaults follow the
     * keys. Boot, the one-key effect and the sides gradient bar have default values here but no
     * matching key.
     */
    public static class DB{
        public static final String KEY_EXLIGHT_ON_OFF = "exlight_on_off";
        /**
         * This is a boolean despite its KEY_ prefix; by name it is the default for
         * KEY_EXLIGHT_ON_OFF.
         */
        public static final boolean KEY_EXLIGHT_DEFAULT_ON_OFF = true;

        /**
         * The three feedback key texts end in _on_off although the constant names end in _VALUE,
         * and DB defines no default for any of them.
         */
        public static final String KEY_EXLIGHT_FEEDBACK_VALUE = "exlight_feedback_on_off";
        public static final String KEY_SOUND_FEEDBACK_VALUE = "sound_feedback_on_off";
        public static final String KEY_VIBRATION_FEEDBACK_VALUE = "vibration_feedback_on_off";

        /**
         * Every feature uses the same five string key suffixes: _color_val, _color_gradient_val,
         * _color_arc_val, _anim_name and _color_type. A new feature keeps the pattern by adding
         * all five, plus its on/off key, cycle level key and defaults.
         */
        public static final String KEY_STR_CHARGING_COLOR_VAL = "charging_color_val";
        public static final String KEY_STR_CHARGING_COLOR_GRADIENT_VAL = "charging_color_gradient_val";
        public static final String KEY_STR_CHARGING_COLOR_ARC_VAL = "charging_color_arc_val";
        public static final String KEY_STR_CHARGING_ANIM_NAME = "charging_anim_name";
        public static final String KEY_STR_CHARGING_COLOR_TYPE = "charging_color_type";

        public static final String KEY_STR_CHARGING2_COLOR_VAL = "charging2_color_val";
        public static final String KEY_STR_CHARGING2_COLOR_GRADIENT_VAL = "charging2_color_gradient_val";
        public static final String KEY_STR_CHARGING2_COLOR_ARC_VAL = "charging2_color_arc_val";
        public static final String KEY_STR_CHARGING2_ANIM_NAME = "charging2_anim_name";
        public static final String KEY_STR_CHARGING2_COLOR_TYPE = "charging2_color_type";

        public static final String KEY_STR_ALARM_COLOR_VAL = "alarm_color_val";
        public static final String KEY_STR_ALARM_COLOR_GRADIENT_VAL = "alarm_color_gradient_val";
        public static final String KEY_STR_ALARM_COLOR_ARC_VAL = "alarm_color_arc_val";
        public static final String KEY_STR_ALARM_ANIM_NAME = "alarm_anim_name";
        public static final String KEY_STR_ALARM_COLOR_TYPE = "alarm_color_type";

        public static final String KEY_STR_NOTIFICATION_COLOR_VAL = "notification_color_val";
        public static final String KEY_STR_NOTIFICATION_COLOR_GRADIENT_VAL = "notification_color_gradient_val";
        public static final String KEY_STR_NOTIFICATION_COLOR_ARC_VAL = "notification_color_arc_val";
        public static final String KEY_STR_NOTIFICATION_ANIM_NAME = "notification_anim_name";
        public static final String KEY_STR_NOTIFICATION_COLOR_TYPE = "notification_color_type";

        public static final String KEY_STR_INCOMING_CALL_COLOR_VAL = "incoming_call_color_val";
        public static final String KEY_STR_INCOMING_CALL_COLOR_GRADIENT_VAL = "incoming_call_color_gradient_val";
        public static final String KEY_STR_INCOMING_CALL_COLOR_ARC_VAL = "incoming_call_color_arc_val";
        public static final String KEY_STR_INCOMING_CALL_ANIM_NAME = "incoming_call_anim_name";
        public static final String KEY_STR_INCOMING_CALL_COLOR_TYPE = "incoming_call_color_type";

        public static final String KEY_STR_GAMEPAD_KEY_COLOR_VAL = "gamepad_key_color_val";
        public static final String KEY_STR_GAMEPAD_KEY_COLOR_GRADIENT_VAL = "gamepad_key_color_gradient_val";
        public static final String KEY_STR_GAMEPAD_KEY_COLOR_ARC_VAL = "gamepad_key_color_arc_val";
        public static final String KEY_STR_GAMEPAD_KEY_ANIM_NAME = "gamepad_key_anim_name";
        public static final String KEY_STR_GAMEPAD_KEY_COLOR_TYPE = "gamepad_key_color_type";

        public static final String KEY_STR_MUSIC_COLOR_VAL = "music_color_val";
        public static final String KEY_STR_MUSIC_COLOR_GRADIENT_VAL = "music_color_gradient_val";
        public static final String KEY_STR_MUSIC_COLOR_ARC_VAL = "music_color_arc_val";
        public static final String KEY_STR_MUSIC_ANIM_NAME = "music_anim_name";
        public static final String KEY_STR_MUSIC_COLOR_TYPE = "music_color_type";

        public static final String KEY_STR_SHARKSPACE_COLOR_VAL = "sharkspace_color_val";
        public static final String KEY_STR_SHARKSPACE_COLOR_GRADIENT_VAL = "sharkspace_color_gradient_val";
        public static final String KEY_STR_SHARKSPACE_COLOR_ARC_VAL = "sharkspace_color_arc_val";
        public static final String KEY_STR_SHARKSPACE_ANIM_NAME = "sharkspace_anim_name";
        public static final String KEY_STR_SHARKSPACE_COLOR_TYPE = "sharkspace_color_type";


        public static final String KEY_STR_LOGO_COLOR_VAL = "logo_color_val";
        public static final String KEY_STR_LOGO_COLOR_GRADIENT_VAL = "logo_color_gradient_val";
        public static final String KEY_STR_LOGO_COLOR_ARC_VAL = "logo_color_arc_val";
        public static final String KEY_STR_LOGO_ANIM_NAME = "logo_anim_name";
        public static final String KEY_STR_LOGO_COLOR_TYPE = "logo_color_type";


        /**
         * There is one on/off key for each of the nine features, and each has a matching
         * VAL_..._DEFAULT_ON_OFF below; all of those defaults are true.
         */
        public static final String KEY_BOL_NOTIFICATION_ON_OFF = "notification_on_off";
        public static final String KEY_BOL_INCOMING_CALL_ON_OFF = "incoming_call_on_off";
        public static final String KEY_BOL_CHARGING_ON_OFF  = "charging_on_off";
        public static final String KEY_BOL_ALARM_ON_OFF = "alarm_on_off";
        public static final String KEY_BOL_CHARGING2_ON_OFF = "charging2_on_off";
        public static final String KEY_BOL_GAMEPAD_KEY_ON_OFF = "gamepad_key_on_off";
        public static final String KEY_BOL_MUSIC_ON_OFF = "music_on_off";
        public static final String KEY_BOL_LOGO_ON_OFF = "logo_on_off";
        public static final String KEY_BOL_SHARKSPACE_ON_OFF = "sharkspace_on_off";


        /**
         * The feature order changes from one group to the next; it carries no meaning, since each
         * constant is a separate field.
         */
        public static final String KEY_INT_NOTIFICATION_CYCLE_DUR_LV = "notification_cycle_dur_lv";
        public static final String KEY_INT_CHARGING_CYCLE_DUR_LV = "charging_cycle_dur_lv";
        public static final String KEY_INT_ALARM_CYCLE_DUR_LV = "alarm_cycle_dur_lv";
        public static final String KEY_INT_INCOMING_CALL_CYCLE_DUR_LV = "incoming_call_cycle_dur_lv";
        public static final String KEY_INT_CHARGING2_CYCLE_DUR_LV = "charging2_cycle_dur_lv";
        public static final String KEY_INT_GAMEPAD_KEY_CYCLE_DUR_LV = "gamepad_key_cycle_dur_lv";
        public static final String KEY_INT_MUSIC_CYCLE_DUR_LV = "music_cycle_dur_lv";
        public static final String KEY_INT_LOGO_CYCLE_DUR_LV = "logo_cycle_dur_lv";
        public static final String KEY_INT_SHARKSPACE_CYCLE_DUR_LV = "sharkspace_cycle_dur_lv";


        public static final boolean VAL_NOTIFICATION_DEFAULT_ON_OFF  = true;
        public static final boolean VAL_CHARGING_DEFAULT_ON_OFF  = true;
        public static final boolean VAL_INCOMING_CALL_DEFAULT_ON_OFF  = true;
        public static final boolean VAL_ALARM_DEFAULT_ON_OFF  = true;
        public static final boolean VAL_CHARGING2_DEFAULT_ON_OFF  = true;
        public static final boolean VAL_GAMEPAD_KEY_DEFAULT_ON_OFF  = true;
        public static final boolean VAL_BOOT_DEFAULT_ON_OFF  = true;
        /**
         * This default sits among the on/off defaults but has no matching key in this class.
         */
        public static final boolean VAL_ONE_KEY_EFFECT_DEFAULT_VALUE = true;
        public static final boolean VAL_MUSIC_DEFAULT_ON_OFF  = true;
        public static final boolean VAL_LOGO_DEFAULT_ON_OFF  = true;
        public static final boolean VAL_SHARKSPACE_DEFAULT_ON_OFF  = true;


        /**
         * Every default colour type is the text mono, equal to Settings.VAL_COLOR_TYPE_MONO but
         * written as a literal rather than referenced, so the two are kept in step by hand.
         */
        public static final String VAL_NOTIFICATION_DEFAULT_COLOR_TYPE = "mono";
        public static final String VAL_CHARGING_DEFAULT_COLOR_TYPE = "mono";
        public static final String VAL_INCOMING_CALL_DEFAULT_COLOR_TYPE = "mono";
        public static final String VAL_ALARM_DEFAULT_COLOR_TYPE = "mono";
        public static final String VAL_CHARGING2_DEFAULT_COLOR_TYPE = "mono";
        public static final String VAL_GAMEPAD_KEY_DEFAULT_COLOR_TYPE = "mono";
        public static final String VAL_BOOT_DEFAULT_COLOR_TYPE = "mono";
        public static final String VAL_MUSIC_DEFAULT_COLOR_TYPE = "mono";
        public static final String VAL_LOGO_DEFAULT_COLOR_TYPE = "mono";
        public static final String VAL_SHARKSPACE_DEFAULT_COLOR_TYPE = "mono";



        /**
         * Each default colour value is two six-hex-digit fields joined by a comma. The first field
         * is the same in all but the charging2 value, and the incoming call and logo values differ
         * from the rest in the second field.
         */
        public static final String VAL_NOTIFICATION_DEFAULT_COLOR_VAL  = "000000,008000";
        public static final String VAL_CHARGING_DEFAULT_COLOR_VAL  = "000000,008000";
        public static final String VAL_INCOMING_CALL_DEFAULT_COLOR_VAL  = "000000,00FF00";
        public static final String VAL_ALARM_DEFAULT_COLOR_VAL  = "000000,008000";
        public static final String VAL_GAMEPAD_KEY_DEFAULT_COLOR_VAL  = "000000,008000";
        public static final String VAL_CHARGING2_DEFAULT_COLOR_VAL  = "CC0000, 008000";
        public static final String VAL_BOOT_DEFAULT_COLOR_VAL  = "000000,008000";
        public static final String VAL_MUSIC_DEFAULT_COLOR_VAL  = "000000,008000";
        public static final String VAL_SHARKSPACE_DEFAULT_COLOR_VAL  = "000000,008000";
        public static final String VAL_LOGO_DEFAULT_COLOR_VAL  = "000000,00FF00";



        /**
         * Uses the same two-field format as the values above but belongs to no DB feature and has
         * no key.
         */
        public static final String VAL_SIDES_GRADIENTBAR_DEFAULT_COLOR_VAL  = "0000CC,00CC00";


        /**
         * All of these are 1, the same number as Settings.CYC_DUR_LV_NORMAL, but they are
         * literals, so a change to that Settings level does not reach them.
         */
        public static final int VAL_NOTIFICATION_DEFAULT_CYCLE_DUR_LV  = 1;
        public static final int VAL_CHARGING_DEFAULT_CYCLE_DUR_LV  = 1;
        public static final int VAL_ALARM_DEFAULT_CYCLE_DUR_LV  = 1;
        public static final int VAL_INCOMING_CALL_DEFAULT_CYCLE_DUR_LV  = 1;
        public static final int VAL_GAMEPAD_KEY_DEFAULT_CYCLE_DUR_LV  = 1;
        public static final int VAL_CHARGING2_DEFAULT_CYCLE_DUR_LV  = 1;
        public static final int VAL_BOOT_DEFAULT_CYCLE_DUR_LV  = 1;
        public static final int VAL_MUSIC_DEFAULT_CYCLE_DUR_LV  = 1;
        public static final int VAL_LOGO_DEFAULT_CYCLE_DUR_LV  = 1;
        public static final int VAL_SHARKSPACE_DEFAULT_CYCLE_DUR_LV  = 1;



        /**
         * These reference Animator ids instead of repeating their text, so changing an Animator
         * id's text also changes the stored default; they remain constant expressions and are
         * inlined like the rest.
         */
        public static final String VAL_NOTIFICATION_DEFAULT_ANIM_NAME = Animator.ID_SIDES_DEFAULT_NOTIFICATION;
        public static final String VAL_CHARGING_DEFAULT_ANIM_NAME = Animator.ID_SIDES_DEFAULT_CHARGING;
        public static final String VAL_INCOMING_CALL_DEFAULT_ANIM_NAME = Animator.ID_SIDES_DEFAULT_INCOMING_CALL;
        public static final String VAL_ALARM_DEFAULT_ANIM_NAME = Animator.ID_SIDES_DEFAULT_ALARM;
        public static final String VAL_GAMEPAD_KEY_DEFAULT_ANIM_NAME = Animator.ID_SIDES_DEFAULT_GAMEPADKEY;
        public static final String VAL_CHARGING2_DEFAULT_ANIM_NAME = Animator.ID_SIDES_DEFAULT_CHARGING2;
        public static final String VAL_BOOT_DEFAULT_ANIM_NAME = Animator.ID_SIDES_DEFAULT_BOOT;
        public static final String VAL_MUSIC_DEFAULT_ANIM_NAME = Animator.ID_SIDES_DEFAULT_MUSIC;
        public static final String VAL_SHARKSPACE_DEFAULT_ANIM_NAME = Animator.ID_SIDES_DEFAULT_SHARKSPACE;
        /**
         * Logo is the one feature whose default animation is not a sides_default_ id.
         */
        public static final String VAL_LOGO_DEFAULT_ANIM_NAME = Animator.ID_LOGO_BREATH;

    }

    /**
     * Matching these with String.equals needs the exact lower-case text.
     */
    public static class Product {
        public static final String PRODUCT_TYPE_BULLHEAD = "bullhead";
        public static final String PRODUCT_TYPE_SHARK = "shark";
        public static final String PRODUCT_TYPE_SKYWALKER = "skywalker";

    }

    /**
     * Holds preference query texts, colour type names, intent extra keys and values, and integer
     * levels.
     */
    public static class Settings {

        /**
         * There are ten query texts; incoming call has three (plain, contact, unwanted), and there
         * is one for boot but none for music or charging2.
         */
        public static final String VAL_QUERY_PREFERENCE_NOTIFICATION = "preference_notification";
        public static final String VAL_QUERY_PREFERENCE_CHARGING = "preference_charging";
        public static final String VAL_QUERY_PREFERENCE_INCOMING_CALL = "preference_incoming_call";
        public static final String VAL_QUERY_PREFERENCE_INCOMING_CALL_CONTACT = "preference_incoming_call_contact";
        public static final String VAL_QUERY_PREFERENCE_INCOMING_CALL_UNWANTED = "preference_incoming_call_unwanted";
        public static final String VAL_QUERY_PREFERENCE_ALARM = "preference_alarm";
        public static final String VAL_QUERY_PREFERENCE_LOGO = "preference_logo";
        public static final String VAL_QUERY_PREFERENCE_GAMEPAD_KEY = "preference_gamepad_key";
        public static final String VAL_QUERY_PREFERENCE_BOOT = "preference_boot";
        public static final String VAL_QUERY_PREFERENCE_SHARKSPACE = "preference_sharkspace";


        /**
         * Of these three texts, only mono also appears in DB's defaults.
         */
        public static final String VAL_COLOR_TYPE_MONO  = "mono";
        public static final String VAL_COLOR_TYPE_GRADIENT = "gradient";
        public static final String VAL_COLOR_TYPE_COLORFUL = "colorful";



        /**
         * Two extra keys are defined, and sub_settings is the only type value defined for them
         * here.
         */
        public static final String INTENT_EXTRA_KEY_TYPE = "type";
        public static final String INTENT_EXTRA_KEY_FRAGMENT = "fragment";

        public static final String INTENT_EXTRA_VAL_TYPE_SUB_SETTINGS = "sub_settings";

        /**
         * The levels run 0, 1, 2 in the order fast, normal, slow, so a stored level outside 0 to 2
         * matches none of these constants.
         */
        public static final int CYC_DUR_LV_FAST = 0x00;
        public static final int CYC_DUR_LV_NORMAL = 0x01;
        public static final int CYC_DUR_LV_SLOW = 0x02;
        /**
         * At 5 this is outside the 0 to 2 range of the cycle levels above, so it is not one of
         * them.
         */
        public static final int DEFAULT_DC_LV  = 0x05;

        /**
         * Taken from CYC_DUR_LV_NORMAL, so it equals 1 and follows any change to that constant,
         * unlike DB's literal defaults of 1.
         */
        public static final int DEFAULT_CYC_DUR_LV  = CYC_DUR_LV_NORMAL;
        public static final int DEFAULT_PREVIEW_LOOP_COUNT  = 0x00;



    }

}
