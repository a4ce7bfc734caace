// Stand-in for the Cocos2d-x Lua bridge (engine host, not rebuilt): there is no Lua side, so each call the
// game's Lua would receive is recorded in calls() and printed as one line "LUA <- ...".
package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Cocos2dxLuaJavaBridge {

    private static final List<String> CALLS = new CopyOnWriteArrayList<>();

    private Cocos2dxLuaJavaBridge() {
    }

    /** Every call received so far, in order, as printed without "LUA <- ". */
    public static List<String> calls() {
        return CALLS;
    }

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        return record("callLuaFunctionWithString(" + luaFunctionId + ", " + value + ")");
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        return record("releaseLuaFunction(" + luaFunctionId + ")");
    }

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        return record("callLuaGlobalFunctionWithString(" + luaFunctionName + ", " + value + ")");
    }

    private static int record(String call) {
        CALLS.add(call);
        System.out.println("LUA <- " + call);
        // Always 0 here; the engine returns the Lua function's result.
        return 0;
    }
}
