/*
 * Holds a parsed program: the statement list, label ids mapped to statement indexes, function ids
 * mapped to their entry index and parameter ids, and names mapped to a target object and
 * reflective Method.
 */
package com.drarevio.bytecode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Program {
	public Program() {}

	public static final class NativeBinding {
		public NativeBinding(Object targetObject, Method targetMethod) {
			this.target = targetObject;
			this.method = targetMethod;
		}

		public Object target = null;
		public Method method = null;
	}

	public static final class Statement {
		public Statement(final List<Values.Token<?>> toks) {
			tokens = toks;
		}

		public List<Values.Token<?>> tokens = null;
	}

	public static final class Function {
		public Function() {}

		public List<Integer> params = new ArrayList<>();
		/**
		 * Stays -1 until the parser sets it to the index of the Func statement.
		 */
		public int entry = -1;
	}

	protected HashMap<Integer, Function> functions = new HashMap<>();
	protected HashMap<String, NativeBinding> nativeMethods = new HashMap<>();
	protected HashMap<Integer, Integer> labels = new HashMap<>();
	protected List<Statement> statements = null;
}
