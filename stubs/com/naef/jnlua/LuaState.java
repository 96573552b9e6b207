// Stand-in for JNLua's LuaState, the Lua bridge of the Corona runtime: a small Lua stack
// with a registry. Tables are maps, Java functions are Lua functions; no Lua code runs.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LuaState {
	public static final int REGISTRYINDEX = -10000;
	
	private final ArrayList<Object> fStack = new ArrayList<Object>();
	private final Map<Integer, Object> fRegistry = new HashMap<Integer, Object>();
	private int fBase = 0;
	private int fNextRef = 1;
	
	private Object get(int index) {
		int i = index < 0 ? fStack.size() + index : fBase + index - 1;
		return i >= fBase && i < fStack.size() ? fStack.get(i) : null;
	}
	
	@SuppressWarnings("unchecked")
	private Map<Object, Object> table(int index) {
		return (Map<Object, Object>) get(index);
	}
	
	public void pop(int count) {
		for (int i = 0; i < count; i++) {
			fStack.remove(fStack.size() - 1);
		}
	}
	
	public void pushValue(int index) {
		fStack.add(get(index));
	}
	
	public void pushBoolean(boolean value) {
		fStack.add(value);
	}
	
	public void pushInteger(int value) {
		fStack.add((double) value);
	}
	
	public void pushString(String value) {
		fStack.add(value);
	}
	
	public void pushJavaFunction(JavaFunction function) {
		fStack.add(function);
	}
	
	public void newTable() {
		fStack.add(new HashMap<Object, Object>());
	}
	
	public LuaType type(int index) {
		Object value = get(index);
		if (value == null) {
			return LuaType.NIL;
		} else if (value instanceof Boolean) {
			return LuaType.BOOLEAN;
		} else if (value instanceof Double) {
			return LuaType.NUMBER;
		} else if (value instanceof String) {
			return LuaType.STRING;
		} else if (value instanceof Map) {
			return LuaType.TABLE;
		}
		return LuaType.FUNCTION;
	}
	
	/**
	 * A numeric string gives 0 here, while Lua converts it.
	 */
	public int toInteger(int index) {
		Object value = get(index);
		return value instanceof Double ? ((Double) value).intValue() : 0;
	}
	
	/**
	 * A number gives null here, while Lua turns it into a string.
	 */
	public String toString(int index) {
		Object value = get(index);
		return value instanceof String ? (String) value : null;
	}
	
	public <T> T toJavaObject(int index, Class<T> type) {
		return type.cast(get(index));
	}
	
	public void getField(int index, String key) {
		fStack.add(table(index).get(key));
	}
	
	public void setField(int index, String key) {
		Map<Object, Object> table = table(index);
		table.put(key, fStack.remove(fStack.size() - 1));
	}
	
	// Reads the registry only
	public void rawGet(int index, int key) {
		fStack.add(fRegistry.get(key));
	}
	
	/**
	 * ref and unref always use the registry whatever index is; JNLua uses the table at index.
	 */
	public int ref(int index) {
		Object value = fStack.remove(fStack.size() - 1);
		fRegistry.put(fNextRef, value);
		return fNextRef++;
	}
	
	public void unref(int index, int reference) {
		fRegistry.remove(reference);
	}
	
	// Creates the module's table, sets the functions into it and leaves it on the stack.
	public void register(String moduleName, NamedJavaFunction[] functions) {
		newTable();
		for (NamedJavaFunction function : functions) {
			pushJavaFunction(function);
			setField(-2, function.getName());
		}
	}
	
	public void call(int argCount, int returnCount) {
		int function = fStack.size() - argCount - 1;
		int base = fBase;
		fBase = function + 1;
		int count = ((JavaFunction) fStack.get(function)).invoke(this);
		fBase = base;
		ArrayList<Object> results = new ArrayList<Object>(fStack.subList(fStack.size() - count, fStack.size()));
		fStack.subList(function, fStack.size()).clear();
		for (int i = 0; i < returnCount; i++) {
			fStack.add(i < results.size() ? results.get(i) : null);
		}
	}
}
