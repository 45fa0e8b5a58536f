/*
 * Common contract for every check a ValidatorGroup runs: validate reports pass or fail.
 */
package com.valraren.gamesdk.validation;

public abstract class Validator {
	public abstract boolean validate();
}
