/*
 * Process-wide agent state, kept in static fields that any caller reads and writes directly. The
 * three recorders are final singletons, and each synchronizes on itself, so calls from several
 * threads keep one order per recorder.
 */
package com.testin.agent.core;

import android.content.Context;

import com.testin.agent.BugoutConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static state of the agent, read and written by Bugout and the starter.
 */
public final class AgentState {
	public static Context context = null;
	public static BugoutConfig config = null;
	public static boolean initialized = false;
	public static long startNanos = 0;
	public static long startEpochNanos = 0;
	public static final Breadcrumbs breadcrumbs = new Breadcrumbs();
	public static final Transactions transactions = new Transactions();
	public static final Interactions interactions = new Interactions();

	private AgentState() {
	}

	/**
	 * Names left by the app, in the order they were recorded; they go with every later report.
	 */
	public static class Breadcrumbs {
		private final List<String> names = new ArrayList<String>();

		public synchronized void record(String name) {
			names.add(name);
		}

		@Override
		public synchronized String toString() {
			StringBuilder sb = new StringBuilder();
			for (String name : names) {
				// The separator goes only between names: "a" then "b" gives "a > b", and a single
				// name gives just "a".
				sb.append(sb.length() == 0 ? "" : " > ").append(name);
			}
			return sb.toString();
		}
	}

	/**
	 * Running transactions by name with their start time, and the outcome of each finished one
	 * with its duration.
	 */
	public static class Transactions {
		final Map<String, Long> running = new LinkedHashMap<String, Long>();
		/**
		 * LinkedHashMap keeps names in the order they were first put; a later finish of the same
		 * name overwrites its outcome in place.
		 */
		final Map<String, String> outcomes = new LinkedHashMap<String, String>();

		public synchronized void begin(String name) {
			// Beginning a name that is already running replaces its start time.
			running.put(name, System.nanoTime());
		}

		public void end(String name) {
			finish(name, "ended");
		}

		public void fail(String name, String failure) {
			finish(name, "failed: " + failure);
		}

		public void cancel(String name, String cancelled) {
			finish(name, "cancelled: " + cancelled);
		}

		synchronized void finish(String name, String outcome) {
			Long start = running.remove(name);
			// A name that was never begun, or has already finished, gets the outcome with no
			// duration. Otherwise the elapsed nanoseconds are divided down to whole milliseconds,
			// so 2,500,000 ns reads "ended after 2 ms".
			outcomes.put(name, start == null ? outcome
					: outcome + " after " + (System.nanoTime() - start) / 1000000L + " ms");
		}
	}

	/**
	 * Interactions are timed like transactions, from start to stop.
	 */
	public static class Interactions extends Transactions {
		/**
		 * Interactions use the same begin and finish logic in their own instance, so their names
		 * never collide with transaction names.
		 */
		public void start(String name) {
			begin(name);
		}

		public void stop(String name) {
			end(name);
		}
	}
}
