/*
 * Lists every command the library can name as a fixed integer, together with its parts: a
 * category, a level and three flags for relay, query and status, of which at most one is set in
 * any entry. Each code is category × 1,000,000, plus 100,000 when relayed, 10,000 for a query or
 * 1,000 for a status, plus the level. For example, RELAY_DIM_CODE_25 is 52 × 1,000,000 + 100,000 +
 * 25 = 52100025. The two companion lookups scan the entries in declaration order and compare those
 * parts rather than the integer. When nothing fits, they log an error and fall back to UNKNOWN.
 */
package com.welvadex.blelib.constants

import android.util.Log

/**
 * The category codes sit at file level, outside the companion, because enum entries may not read
 * the companion while it is still uninitialized. Each one equals the leading digits of its
 * category's codes.
 */
const val DIM = 52
const val PERSONALITY = 39
const val SCENE = 50
const val REVERT_ORES = 96

/**
 * Neither lookup reads code; both match on category, level and the flags. In every entry but
 * UNKNOWN, the level equals the last three digits of code: STATUS_DIM_CODE_100 is 52001100, and
 * QUERY_DIM_CODE is 52010000 with level 0.
 */
enum class CommandCode(val code: Int, val category: Int, val level: Int, val isRelay: Boolean, val isQuery: Boolean, val isStatus: Boolean) {

    /**
     * Both lookups return this entry when nothing else matches. All its fields are -1 or false, so
     * searching for category -1 and level -1 with no flags set finds this entry directly and logs
     * nothing.
     */
    UNKNOWN(-1, -1, -1, false, false, false),


    /**
     * Plain dim levels run 0 to 12 in steps of one, 14 to 22 in steps of two, then 25, 28, 32, 36,
     * 40, 45, 50, 55 and every ten up to 100. That makes 31 levels, and the relay and status
     * groups repeat them. A level in a gap, such as 13, has no dim entry, so getCommand(DIM, 13,
     * false) returns UNKNOWN.
     */
    DIM_CODE_0(52000000, DIM, 0, false, false, false),
    DIM_CODE_1(52000001, DIM, 1, false, false, false),
    DIM_CODE_2(52000002, DIM, 2, false, false, false),
    DIM_CODE_3(52000003, DIM, 3, false, false, false),
    DIM_CODE_4(52000004, DIM, 4, false, false, false),
    DIM_CODE_5(52000005, DIM, 5, false, false, false),
    DIM_CODE_6(52000006, DIM, 6, false, false, false),
    DIM_CODE_7(52000007, DIM, 7, false, false, false),
    DIM_CODE_8(52000008, DIM, 8, false, false, false),
    DIM_CODE_9(52000009, DIM, 9, false, false, false),
    DIM_CODE_10(52000010, DIM, 10, false, false, false),
    DIM_CODE_11(52000011, DIM, 11, false, false, false),
    DIM_CODE_12(52000012, DIM, 12, false, false, false),
    DIM_CODE_14(52000014, DIM, 14, false, false, false),
    DIM_CODE_16(52000016, DIM, 16, false, false, false),
    DIM_CODE_18(52000018, DIM, 18, false, false, false),
    DIM_CODE_20(52000020, DIM, 20, false, false, false),
    DIM_CODE_22(52000022, DIM, 22, false, false, false),
    DIM_CODE_25(52000025, DIM, 25, false, false, false),
    DIM_CODE_28(52000028, DIM, 28, false, false, false),
    DIM_CODE_32(52000032, DIM, 32, false, false, false),
    DIM_CODE_36(52000036, DIM, 36, false, false, false),
    DIM_CODE_40(52000040, DIM, 40, false, false, false),
    DIM_CODE_45(52000045, DIM, 45, false, false, false),
    DIM_CODE_50(52000050, DIM, 50, false, false, false),
    DIM_CODE_55(52000055, DIM, 55, false, false, false),
    DIM_CODE_60(52000060, DIM, 60, false, false, false),
    DIM_CODE_70(52000070, DIM, 70, false, false, false),
    DIM_CODE_80(52000080, DIM, 80, false, false, false),
    DIM_CODE_90(52000090, DIM, 90, false, false, false),
    DIM_CODE_100(52000100, DIM, 100, false, false, false),

    /**
     * Each relay variant adds 100,000 to the plain code, so 52000040 becomes 52100040.
     */
    RELAY_DIM_CODE_0(52100000, DIM, 0, true, false, false),
    RELAY_DIM_CODE_1(52100001, DIM, 1, true, false, false),
    RELAY_DIM_CODE_2(52100002, DIM, 2, true, false, false),
    RELAY_DIM_CODE_3(52100003, DIM, 3, true, false, false),
    RELAY_DIM_CODE_4(52100004, DIM, 4, true, false, false),
    RELAY_DIM_CODE_5(52100005, DIM, 5, true, false, false),
    RELAY_DIM_CODE_6(52100006, DIM, 6, true, false, false),
    RELAY_DIM_CODE_7(52100007, DIM, 7, true, false, false),
    RELAY_DIM_CODE_8(52100008, DIM, 8, true, false, false),
    RELAY_DIM_CODE_9(52100009, DIM, 9, true, false, false),
    RELAY_DIM_CODE_10(52100010, DIM, 10, true, false, false),
    RELAY_DIM_CODE_11(52100011, DIM, 11, true, false, false),
    RELAY_DIM_CODE_12(52100012, DIM, 12, true, false, false),
    RELAY_DIM_CODE_14(52100014, DIM, 14, true, false, false),
    RELAY_DIM_CODE_16(52100016, DIM, 16, true, false, false),
    RELAY_DIM_CODE_18(52100018, DIM, 18, true, false, false),
    RELAY_DIM_CODE_20(52100020, DIM, 20, true, false, false),
    RELAY_DIM_CODE_22(52100022, DIM, 22, true, false, false),
    RELAY_DIM_CODE_25(52100025, DIM, 25, true, false, false),
    RELAY_DIM_CODE_28(52100028, DIM, 28, true, false, false),
    RELAY_DIM_CODE_32(52100032, DIM, 32, true, false, false),
    RELAY_DIM_CODE_36(52100036, DIM, 36, true, false, false),
    RELAY_DIM_CODE_40(52100040, DIM, 40, true, false, false),
    RELAY_DIM_CODE_45(52100045, DIM, 45, true, false, false),
    RELAY_DIM_CODE_50(52100050, DIM, 50, true, false, false),
    RELAY_DIM_CODE_55(52100055, DIM, 55, true, false, false),
    RELAY_DIM_CODE_60(52100060, DIM, 60, true, false, false),
    RELAY_DIM_CODE_70(52100070, DIM, 70, true, false, false),
    RELAY_DIM_CODE_80(52100080, DIM, 80, true, false, false),
    RELAY_DIM_CODE_90(52100090, DIM, 90, true, false, false),
    RELAY_DIM_CODE_100(52100100, DIM, 100, true, false, false),

    /**
     * Each category has one query entry, at level 0 with 10,000 added. getCommand skips it, so
     * only valueOf with isQuery true can return it.
     */
    QUERY_DIM_CODE(52010000, DIM, 0, false, true, false),

    /**
     * Each status code adds 1,000 to the plain code, so STATUS_DIM_CODE_45 is 52000045 + 1000 =
     * 52001045.
     */
    STATUS_DIM_CODE_0(52001000, DIM, 0, false, false, true),
    STATUS_DIM_CODE_1(52001001, DIM, 1, false, false, true),
    STATUS_DIM_CODE_2(52001002, DIM, 2, false, false, true),
    STATUS_DIM_CODE_3(52001003, DIM, 3, false, false, true),
    STATUS_DIM_CODE_4(52001004, DIM, 4, false, false, true),
    STATUS_DIM_CODE_5(52001005, DIM, 5, false, false, true),
    STATUS_DIM_CODE_6(52001006, DIM, 6, false, false, true),
    STATUS_DIM_CODE_7(52001007, DIM, 7, false, false, true),
    STATUS_DIM_CODE_8(52001008, DIM, 8, false, false, true),
    STATUS_DIM_CODE_9(52001009, DIM, 9, false, false, true),
    STATUS_DIM_CODE_10(52001010, DIM, 10, false, false, true),
    STATUS_DIM_CODE_11(52001011, DIM, 11, false, false, true),
    STATUS_DIM_CODE_12(52001012, DIM, 12, false, false, true),
    STATUS_DIM_CODE_14(52001014, DIM, 14, false, false, true),
    STATUS_DIM_CODE_16(52001016, DIM, 16, false, false, true),
    STATUS_DIM_CODE_18(52001018, DIM, 18, false, false, true),
    STATUS_DIM_CODE_20(52001020, DIM, 20, false, false, true),
    STATUS_DIM_CODE_22(52001022, DIM, 22, false, false, true),
    STATUS_DIM_CODE_25(52001025, DIM, 25, false, false, true),
    STATUS_DIM_CODE_28(52001028, DIM, 28, false, false, true),
    STATUS_DIM_CODE_32(52001032, DIM, 32, false, false, true),
    STATUS_DIM_CODE_36(52001036, DIM, 36, false, false, true),
    STATUS_DIM_CODE_40(52001040, DIM, 40, false, false, true),
    STATUS_DIM_CODE_45(52001045, DIM, 45, false, false, true),
    STATUS_DIM_CODE_50(52001050, DIM, 50, false, false, true),
    STATUS_DIM_CODE_55(52001055, DIM, 55, false, false, true),
    STATUS_DIM_CODE_60(52001060, DIM, 60, false, false, true),
    STATUS_DIM_CODE_70(52001070, DIM, 70, false, false, true),
    STATUS_DIM_CODE_80(52001080, DIM, 80, false, false, true),
    STATUS_DIM_CODE_90(52001090, DIM, 90, false, false, true),
    STATUS_DIM_CODE_100(52001100, DIM, 100, false, false, true),

    /**
     * Scene levels run from 0 to 7 in the plain, relay and status groups alike.
     */
    SCENE_CODE_0(50000000, SCENE, 0, false, false, false),
    SCENE_CODE_1(50000001, SCENE, 1, false, false, false),
    SCENE_CODE_2(50000002, SCENE, 2, false, false, false),
    SCENE_CODE_3(50000003, SCENE, 3, false, false, false),
    SCENE_CODE_4(50000004, SCENE, 4, false, false, false),
    SCENE_CODE_5(50000005, SCENE, 5, false, false, false),
    SCENE_CODE_6(50000006, SCENE, 6, false, false, false),
    SCENE_CODE_7(50000007, SCENE, 7, false, false, false),

    RELAY_SCENE_CODE_0(50100000, SCENE, 0, true, false, false),
    RELAY_SCENE_CODE_1(50100001, SCENE, 1, true, false, false),
    RELAY_SCENE_CODE_2(50100002, SCENE, 2, true, false, false),
    RELAY_SCENE_CODE_3(50100003, SCENE, 3, true, false, false),
    RELAY_SCENE_CODE_4(50100004, SCENE, 4, true, false, false),
    RELAY_SCENE_CODE_5(50100005, SCENE, 5, true, false, false),
    RELAY_SCENE_CODE_6(50100006, SCENE, 6, true, false, false),
    RELAY_SCENE_CODE_7(50100007, SCENE, 7, true, false, false),

    QUERY_SCENE_CODE(50010000, SCENE, 0, false, true, false),

    STATUS_SCENE_CODE_0(50001000, SCENE, 0, false, false, true),
    STATUS_SCENE_CODE_1(50001001, SCENE, 1, false, false, true),
    STATUS_SCENE_CODE_2(50001002, SCENE, 2, false, false, true),
    STATUS_SCENE_CODE_3(50001003, SCENE, 3, false, false, true),
    STATUS_SCENE_CODE_4(50001004, SCENE, 4, false, false, true),
    STATUS_SCENE_CODE_5(50001005, SCENE, 5, false, false, true),
    STATUS_SCENE_CODE_6(50001006, SCENE, 6, false, false, true),
    STATUS_SCENE_CODE_7(50001007, SCENE, 7, false, false, true),

    /**
     * This category has only level 0, once plain and once relayed, with no query or status entry.
     */
    REVERT_ORES_MODE_CODE(96000000, REVERT_ORES, 0, false, false, false),


    RELAY_REVERT_ORES_MODE_CODE(96100000, REVERT_ORES, 0, true, false, false),


    /**
     * The plain and relay personality groups lack levels 7, 12 and 14, while the status group
     * covers 0 through 15. So getCommand(PERSONALITY, 7, false) returns UNKNOWN even though
     * STATUS_PERSONALITY_CODE_7 exists.
     */
    PERSONALITY_CODE_0(39000000, PERSONALITY, 0, false, false, false),
    PERSONALITY_CODE_1(39000001, PERSONALITY, 1, false, false, false),
    PERSONALITY_CODE_2(39000002, PERSONALITY, 2, false, false, false),
    PERSONALITY_CODE_3(39000003, PERSONALITY, 3, false, false, false),
    PERSONALITY_CODE_4(39000004, PERSONALITY, 4, false, false, false),
    PERSONALITY_CODE_5(39000005, PERSONALITY, 5, false, false, false),
    PERSONALITY_CODE_6(39000006, PERSONALITY, 6, false, false, false),
    PERSONALITY_CODE_8(39000008, PERSONALITY, 8, false, false, false),
    PERSONALITY_CODE_9(39000009, PERSONALITY, 9, false, false, false),
    PERSONALITY_CODE_10(39000010, PERSONALITY, 10, false, false, false),
    PERSONALITY_CODE_11(39000011, PERSONALITY, 11, false, false, false),
    PERSONALITY_CODE_13(39000013, PERSONALITY, 13, false, false, false),
    PERSONALITY_CODE_15(39000015, PERSONALITY, 15, false, false, false),

    RELAY_PERSONALITY_CODE_0(39100000, PERSONALITY, 0, true, false, false),
    RELAY_PERSONALITY_CODE_1(39100001, PERSONALITY, 1, true, false, false),
    RELAY_PERSONALITY_CODE_2(39100002, PERSONALITY, 2, true, false, false),
    RELAY_PERSONALITY_CODE_3(39100003, PERSONALITY, 3, true, false, false),
    RELAY_PERSONALITY_CODE_4(39100004, PERSONALITY, 4, true, false, false),
    RELAY_PERSONALITY_CODE_5(39100005, PERSONALITY, 5, true, false, false),
    RELAY_PERSONALITY_CODE_6(39100006, PERSONALITY, 6, true, false, false),
    RELAY_PERSONALITY_CODE_8(39100008, PERSONALITY, 8, true, false, false),
    RELAY_PERSONALITY_CODE_9(39100009, PERSONALITY, 9, true, false, false),
    RELAY_PERSONALITY_CODE_10(39100010, PERSONALITY, 10, true, false, false),
    RELAY_PERSONALITY_CODE_11(39100011, PERSONALITY, 11, true, false, false),
    RELAY_PERSONALITY_CODE_13(39100013, PERSONALITY, 13, true, false, false),
    RELAY_PERSONALITY_CODE_15(39100015, PERSONALITY, 15, true, false, false),

    QUERY_PERSONALITY_CODE(39010000, PERSONALITY, 0, false, true, false),

    STATUS_PERSONALITY_CODE_0(39001000, PERSONALITY, 0, false, false, true),
    STATUS_PERSONALITY_CODE_1(39001001, PERSONALITY, 1, false, false, true),
    STATUS_PERSONALITY_CODE_2(39001002, PERSONALITY, 2, false, false, true),
    STATUS_PERSONALITY_CODE_3(39001003, PERSONALITY, 3, false, false, true),
    STATUS_PERSONALITY_CODE_4(39001004, PERSONALITY, 4, false, false, true),
    STATUS_PERSONALITY_CODE_5(39001005, PERSONALITY, 5, false, false, true),
    STATUS_PERSONALITY_CODE_6(39001006, PERSONALITY, 6, false, false, true),
    STATUS_PERSONALITY_CODE_7(39001007, PERSONALITY, 7, false, false, true),
    STATUS_PERSONALITY_CODE_8(39001008, PERSONALITY, 8, false, false, true),
    STATUS_PERSONALITY_CODE_9(39001009, PERSONALITY, 9, false, false, true),
    STATUS_PERSONALITY_CODE_10(39001010, PERSONALITY, 10, false, false, true),
    STATUS_PERSONALITY_CODE_11(39001011, PERSONALITY, 11, false, false, true),
    STATUS_PERSONALITY_CODE_12(39001012, PERSONALITY, 12, false, false, true),
    STATUS_PERSONALITY_CODE_13(39001013, PERSONALITY, 13, false, false, true),
    STATUS_PERSONALITY_CODE_14(39001014, PERSONALITY, 14, false, false, true),
    STATUS_PERSONALITY_CODE_15(39001015, PERSONALITY, 15, false, false, true);

    companion object {

        /**
         * Finds the plain or relay command for a category and level, ignoring query and status
         * entries. It returns the first hit in declaration order. No two plain or relay entries
         * share the same category, level and relay flag, so that hit is the only one. For example,
         * getCommand(SCENE, 3, true) returns RELAY_SCENE_CODE_3 (50100003), and getCommand(DIM, 0,
         * false) gives DIM_CODE_0, never QUERY_DIM_CODE.
         */
        @JvmStatic
        fun getCommand(categoryCode: Int, level: Int, isRelay: Boolean): CommandCode {
            // values() returns a fresh array on each call, and each lookup scans it from the
            // start.
            values().forEach {
                if (it.category == categoryCode && it.level == level && it.isRelay == isRelay && !it.isQuery && !it.isStatus) {
                    return it
                }
            }

            // The log tag is the simple class name, CommandCode. A miss returns UNKNOWN instead of
            // throwing or returning null, so callers must compare the result with UNKNOWN to
            // detect it.
            Log.e(CommandCode::class.java.simpleName, "Error: No return value")
            return CommandCode.UNKNOWN
        }

        /**
         * Overloads the enum's built-in valueOf(String) with a lookup on all five fields, which
         * also reaches query and status entries. No entry sets two flags, so passing two true
         * flags finds nothing but UNKNOWN. A query matches only at level 0 with isRelay false:
         * valueOf(DIM, 0, false, true, false) gives QUERY_DIM_CODE, while valueOf(DIM, 5, false,
         * true, false) gives UNKNOWN.
         */
        @JvmStatic
        fun valueOf(
            categoryCode: Int,
            level: Int,
            isRelay: Boolean,
            isQuery: Boolean,
            isStatus: Boolean
        ): CommandCode {
            values().forEach {
                // Unlike getCommand, this compares the query and status flags with the arguments
                // instead of requiring them to be false.
                if (it.category == categoryCode && it.level == level && it.isRelay == isRelay && it.isQuery == isQuery && it.isStatus == isStatus) {
                    return it
                }
            }

            // This fallback matches getCommand's: log the miss, then return UNKNOWN.
            Log.e(CommandCode::class.java.simpleName, "Error: No return value")
            return CommandCode.UNKNOWN
        }

    }

}
