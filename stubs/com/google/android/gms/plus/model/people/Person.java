/*
 * Holds a Google profile as plain fields; getName never gives null in this stub, even for null
 * names, unlike the real Person.
 */
package com.google.android.gms.plus.model.people;

/**
 * Stand-in for Google Play services' com.google.android.gms.plus.model.people.Person, as read by
 * com.melnotro.sdk.android.model.signup.GoogleSignup: the profile of a Google account.
 */
public class Person {

	private final Name name;
	private final Image image;
	private final String currentLocation;

	public Person(String givenName, String familyName, String imageUrl, String currentLocation) {
		this.name = new Name(givenName, familyName);
		this.image = imageUrl == null ? null : new Image(imageUrl);
		this.currentLocation = currentLocation;
	}

	public Name getName() {
		return name;
	}

	public Image getImage() {
		return image;
	}

	public String getCurrentLocation() {
		return currentLocation;
	}

	@Override
	public String toString() {
		return "Person{" + name.givenName + " " + name.familyName + "}";
	}

	public static class Name {
		private final String givenName;
		private final String familyName;

		Name(String givenName, String familyName) {
			this.givenName = givenName;
			this.familyName = familyName;
		}

		public String getGivenName() {
			return givenName;
		}

		public String getFamilyName() {
			return familyName;
		}
	}

	public static class Image {
		private final String url;

		Image(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}
}
