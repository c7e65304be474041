/*
 * Mutable user record whose id is fixed at construction to the given user name, while the name,
 * email, first name and last name can be changed later.
 */
package snb.authentication.keycloak.ext.storage.demo;

public class User {
	/**
	 * Final: setUserName changes userName only, so after new User("a").setUserName("b") the id
	 * stays "a".
	 */
	private final String id;
	private String userName;
	private String email;
	private String firstName;
	private String lastName;
	// The gateway has no field for it: a user found there has used the new password.
	private final Boolean usedNewPassword = Boolean.TRUE;

	public User(final String userName) {
		this.id = userName;
		this.userName = userName;
	}

	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(final String userName) {
		this.userName = userName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(final String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(final String lastName) {
		this.lastName = lastName;
	}

	/**
	 * Always TRUE, as the field is final and has no setter.
	 */
	public Boolean getUsedNewPassword() {
		return usedNewPassword;
	}
}
