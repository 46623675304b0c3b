package com.google.android.gms.plus;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

/**
 * Stand-in for Google Play services' com.google.android.gms.plus.Plus, as used by
 * com.melnotro.sdk.android.model.signup.GoogleSignup: the Google+ API a client adds, its login
 * scope, and the account and people calls on a connected client.
 */
public final class Plus {

	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
	public static final Accounts AccountApi = new Accounts();
	public static final People PeopleApi = new People();

	private Plus() {
	}

	public static final class Accounts {
		private Accounts() {
		}

		public String getAccountName(GoogleApiClient client) {
			return client.getAccountName(API);
		}

		public void clearDefaultAccount(GoogleApiClient client) {
			client.clearAccount(API);
		}
	}

	public static final class People {
		private People() {
		}

		/** The profile of the signed-in account, null when it has none. */
		public Person getCurrentPerson(GoogleApiClient client) {
			String account = client.getAccountName(API);
			return account != null && account.equals(GoogleAuthUtil.getDeviceAccount())
					? GoogleAuthUtil.getDeviceProfile() : null;
		}
	}
}
