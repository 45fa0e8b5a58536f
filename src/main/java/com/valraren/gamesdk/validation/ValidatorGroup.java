/*
 * Runs every registered validator and returns true only when all of them pass; an empty group
 * returns true.
 */
package com.valraren.gamesdk.validation;

import java.util.ArrayList;
import java.util.List;

public final class ValidatorGroup {
	private List<Validator> validators = new ArrayList<>();

	public final void addValidator(Validator validator){
		this.validators.add(validator);
	}

	public final boolean validateAll() {
		boolean totalRet = true;
		for (Validator validator : this.validators) {
			// The non-short-circuit &= keeps later validators running after a failure, so each
			// field shows its own error in one pass.
			totalRet &= validator.validate();
		}
		return totalRet;
	}
}
