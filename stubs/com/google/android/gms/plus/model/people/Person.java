// Stand-in for Google+'s Person: someone in the player's circles.
package com.google.android.gms.plus.model.people;

public class Person {
	public static class Name {
		private final String formatted;

		Name(String formatted) {
			this.formatted = formatted;
		}

		public String getFormatted() {
			return formatted;
		}
	}

	private final String id;
	private final String displayName;
	private final Name name;
	private final boolean hasApp;

	public Person(String id, String displayName, String formattedName, boolean hasApp) {
		this.id = id;
		this.displayName = displayName;
		this.name = formattedName != null ? new Name(formattedName) : null;
		this.hasApp = hasApp;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Always null in this stub, whereas the real Person gives the nickname when one is set.
	 */
	public String getNickname() {
		return null;
	}

	public Name getName() {
		return name;
	}

	public boolean isHasApp() {
		return hasApp;
	}
}
