/*
 * Lets an Android activity forward its lifecycle, key and activity-result callbacks to static
 * methods of a class found by name. The class is loaded once, and for each listener hook a proxy
 * is bound by reflection. The hook is bound either to a same-named static method with the full
 * parameter list or with the leading Activity dropped. If neither exists, it binds to a no-op. At
 * event time each override passes its arguments through the proxy. Any exception is logged and
 * becomes a null result, so callbacks into the named class cannot throw back into the caller.
 */
package com.nordanix.plugins.AUnityInstaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AndroidActivityListeners {
	/**
	 * ClassNotFoundException propagates to the caller; every hook lookup happens once, inside the
	 * listener's constructor.
	 */
	public static AndroidActivityListener createStaticListener(String className) throws ClassNotFoundException {
		Class<?> cls = Class.forName(className);
		return new AndroidActivityListenerImpl(cls);
	}

	/**
	 * Tries an exact public match first, then the same name minus the first parameter type. For
	 * example, onKeyDown(Activity,int,KeyEvent) falls back to onKeyDown(int,KeyEvent). Otherwise
	 * it returns a no-op.
	 */
	private static FunctionProxy createFunction(Class<?> cls, String methodName, Class<?>... argTypes) {
		try {
			Method m = cls.getMethod(methodName, argTypes);
			return new StaticMethodProxy(m);
		} catch (NoSuchMethodException e) {
			try {
				// Zero-parameter lookups have nothing to drop and go straight to the no-op.
				if (argTypes.length > 0) {
					// try a version of the method without the first argument
					Class<?>[] argTypesWithoutFirst = new Class[argTypes.length - 1];
					System.arraycopy(argTypes, 1, argTypesWithoutFirst, 0, argTypesWithoutFirst.length);

					Method m = cls.getMethod(methodName, argTypesWithoutFirst);
					return new StaticMethodOptionalFirstArgumentProxy(m);
				}
			} catch (NoSuchMethodException e2) {
			}

			// A missing hook yields null when called, which key handlers read as not handled.
			return new EmptyFunction();
		}
	}

	private static FunctionProxy createFunction(Class<?> cls, Class<?> intf, String methodName) {
		// The target signature must mirror the same-named method declared on the listener type.
		return createFunction(cls, methodName, getMethodParameterTypes(intf, methodName));
	}

	/**
	 * Any exception, including an InvocationTargetException wrapping the target's own exception,
	 * is logged and turned into null.
	 */
	private static Object callFunctionOrLog(XLogger log, FunctionProxy f, Object... args) {
		try {
			return f.call(args);
		} catch (Exception e) {
			log.error("Failed to call method", e);
			return null;
		}
	}

	private static Class<?>[] getMethodParameterTypes(Class<?> cls, String methodName) {
		// Returns the first name match; with overloads, which one wins depends on the order
		// getMethods reports.
		for (Method m : cls.getMethods()) {
			if (methodName.equals(m.getName())) {
				return m.getParameterTypes();
			}
		}

		String m = String.format(Locale.ENGLISH, "No method %s in class %s", methodName, cls.getName());
		throw new IllegalArgumentException(m);
	}

	private static interface FunctionProxy {
		Object call(Object... args) throws Exception;
	}

	private static class EmptyFunction implements FunctionProxy {
		@Override
		public Object call(Object... args) {
			return null;
		}
	}

	private static class StaticMethodProxy implements FunctionProxy {
		private final Method method;

		public StaticMethodProxy(Method method) {
			this.method = method;
		}

		@Override
		public Object call(Object... args) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
			// The null receiver means the bound method must be static; invoke unboxes Integer
			// arguments back to int.
			return method.invoke(null, args);
		}
	}

	/**
	 * Calls the static method with all arguments except the first one.
	 */
	private static class StaticMethodOptionalFirstArgumentProxy implements FunctionProxy {
		private final Method method;

		public StaticMethodOptionalFirstArgumentProxy(Method method) {
			this.method = method;
		}

		@Override
		public Object call(Object... args) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
			// Needs at least one argument, which holds because this proxy is only built when a
			// leading parameter was dropped and every caller passes the activity first.
			Object[] argsWithoutFirst = new Object[args.length - 1];
			System.arraycopy(args, 1, argsWithoutFirst, 0, argsWithoutFirst.length);

			return method.invoke(null, argsWithoutFirst);
		}
	}

	private static class AndroidActivityListenerImpl extends AndroidActivityListener {
		private final XLogger _log = XLoggerFactory.getXLogger(getClass());

		private final FunctionProxy onKeyDown;
		private final FunctionProxy onKeyUp;
		private final FunctionProxy onRestart;
		private final FunctionProxy onStart;
		private final FunctionProxy onStop;
		private final FunctionProxy onPause;
		private final FunctionProxy onResume;
		private final FunctionProxy onSaveInstanceState;
		private final FunctionProxy onActivityResult;

		/**
		 * All nine hooks are resolved eagerly so each event costs only one reflective invoke.
		 */
		public AndroidActivityListenerImpl(Class<?> cls) {
			onKeyDown = createFunction(cls, AndroidActivityListener.class, "onKeyDown");
			onKeyUp = createFunction(cls, AndroidActivityListener.class, "onKeyUp");
			onRestart = createFunction(cls, AndroidActivityListener.class, "onRestart");
			onStart = createFunction(cls, AndroidActivityListener.class, "onStart");
			onStop = createFunction(cls, AndroidActivityListener.class, "onStop");
			onPause = createFunction(cls, AndroidActivityListener.class, "onPause");
			onResume = createFunction(cls, AndroidActivityListener.class, "onResume");
			onSaveInstanceState = createFunction(cls, AndroidActivityListener.class, "onSaveInstanceState");
			onActivityResult = createFunction(cls, AndroidActivityListener.class, "onActivityResult");
		}

		@Override
		public boolean onKeyDown(Activity activity, int keyCode, KeyEvent keyEvent) {
			Boolean res = (Boolean) callFunctionOrLog(_log, onKeyDown, activity, keyCode, keyEvent);
			// Null comes from the no-op or a failed call and maps to false.
			return res != null ? res.booleanValue() : false;
		}

		@Override
		public boolean onKeyUp(Activity activity, int keyCode, KeyEvent keyEvent) {
			Boolean res = (Boolean) callFunctionOrLog(_log, onKeyUp, activity, keyCode, keyEvent);
			return res != null ? res.booleanValue() : false;
		}

		@Override
		public void onRestart(Activity activity) {
			callFunctionOrLog(_log, onRestart, activity);
		}

		@Override
		public void onStart(Activity activity) {
			callFunctionOrLog(_log, onStart, activity);
		}

		@Override
		public void onStop(Activity activity) {
			callFunctionOrLog(_log, onStop, activity);
		}

		@Override
		public void onPause(Activity activity) {
			callFunctionOrLog(_log, onPause, activity);
		}

		@Override
		public void onResume(Activity activity) {
			callFunctionOrLog(_log, onResume, activity);
		}

		@Override
		public void onSaveInstanceState(Activity activity, Bundle bundle) {
			callFunctionOrLog(_log, onSaveInstanceState, activity, bundle);
		}

		@Override
		public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
			// The int codes are boxed into the varargs array and unboxed again by the reflective
			// call.
			callFunctionOrLog(_log, onActivityResult, activity, requestCode, resultCode, data);
		}
	}
}
