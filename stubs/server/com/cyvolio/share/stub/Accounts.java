/*
 * Stand-in for the sign-in service's accounts: those listed in stubs/accounts.txt (user name,
 * password, user id, nickname) and those registered through RegisterService. The engine stand-in
 * signs in against them. Every account is unpaid until a test's own call sets a membership.
 */
package com.cyvolio.share.stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Accounts {
	public static class Account {
		public final String name, password, nickname;
		public final long userId;
		/** Membership expiry as yyyyMMdd; null while unpaid. */
		public String vipExpire;

		Account(String name, String password, long userId, String nickname) {
			this.name = name;
			this.password = password;
			this.userId = userId;
			this.nickname = nickname;
		}
	}

	private static List<Account> accounts;

	/** The account with this user name, or null. */
	public static synchronized Account find(String name) {
		for (Account a : all())
			if (a.name.equalsIgnoreCase(name))
				return a;
		return null;
	}

	/** Registers a new account under the next free user id; its nickname is the name before '@'. */
	public static synchronized Account add(String name, String password) {
		long id = 10000;
		for (Account a : all())
			id = Math.max(id, a.userId);
		Account a = new Account(name, password, id + 1, name.replaceAll("@.*", ""));
		accounts.add(a);
		return a;
	}

	/** Sets the user's membership to expire on expireDate (yyyyMMdd), or clears it with null. */
	public static synchronized void setVip(String name, String expireDate) {
		find(name).vipExpire = expireDate;
	}

	private static List<Account> all() {
		if (accounts == null) {
			accounts = new ArrayList<Account>();
			try {
				for (String line : Files.readAllLines(new File("stubs/accounts.txt").toPath(), StandardCharsets.UTF_8)) {
					String[] f = line.split(",");
					if (!line.startsWith("#") && f.length == 4)
						accounts.add(new Account(f[0].trim(), f[1].trim(), Long.parseLong(f[2].trim()), f[3].trim()));
				}
			} catch (Exception e) {
				throw new IllegalStateException("stubs/accounts.txt", e);
			}
		}
		return accounts;
	}
}
