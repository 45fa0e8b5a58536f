/*
 * Tests the sign-up form validators under Robolectric, so real views exist. Single rules accept or
 * refuse a string. Field validators run a chain of rules on a TextInputLayout or TextView and show
 * the message of the first rule that fails. View validators compare two fields or check a
 * checkbox, and a group runs every field's validator. Views are built with an AppCompat-themed
 * context because the support TextInputLayout refuses a context without that theme.
 */
package com.valraren.gamesdk.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.view.ContextThemeWrapper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.valraren.gamesdk.validation.rule.EmptyValidator;
import com.valraren.gamesdk.validation.rule.NoSpaceValidator;
import com.valraren.gamesdk.validation.rule.NotEqualValidator;
import com.valraren.gamesdk.validation.rule.PhoneValidator;
import com.valraren.gamesdk.validation.rule.RegexpValidator;
import com.valraren.gamesdk.validation.rule.SimplePasswordValidator;
import com.valraren.gamesdk.validation.view.CheckBoxValidator;
import com.valraren.gamesdk.validation.view.ConfirmValidator;
import com.valraren.gamesdk.validation.view.UsernameDifferentValidator;
import com.valraren.splay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValidationTest {
    // the sign-up screens' password rule
    private static final String PASSWORD_PATTERN =
            "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}$";

    /**
     * ContextThemeWrapper lays the AppCompat theme over the application, which TextInputLayout
     * checks for when it is constructed.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            R.style.Theme_AppCompat_Light_NoActionBar);

    private TextInputLayout layout(String text) {
        // Adding the EditText to the layout makes it the layout's edit text, which getEditText
        // returns in the tests.
        TextInputLayout layout = new TextInputLayout(context);
        EditText edit = new EditText(context);
        edit.setText(text);
        layout.addView(edit);
        return layout;
    }

    private String error(TextInputLayout layout) {
        // Null when no error is shown, otherwise the error text as a String so assertEquals can
        // compare it.
        return layout.getError() == null ? null : layout.getError().toString();
    }

    @Test
    public void ruleValidatorsPassAndFail() throws Exception {
        EmptyValidator empty = new EmptyValidator(context);
        // EmptyValidator refuses the empty string but lets a single space pass.
        assertFalse(empty.validate(""));
        assertTrue(empty.validate(" "));
        NoSpaceValidator noSpace = new NoSpaceValidator(context);
        assertFalse(noSpace.validate("abc 123"));
        assertTrue(noSpace.validate("abc123"));
        NotEqualValidator notEqual = new NotEqualValidator(context, "alice", R.string.validator_username_different_from_pass);
        // The comparison is case-sensitive, so Alice differs from alice; null also counts as
        // different.
        assertFalse(notEqual.validate("alice"));
        assertTrue(notEqual.validate("Alice"));
        assertTrue(notEqual.validate(null));
        SimplePasswordValidator simple = new SimplePasswordValidator(context, R.string.validator_simple_pw);
        // Each weak sample is six characters forming a run or a repeat; the seven-character run
        // 1234567 must pass.
        for (String weak : new String[]{"123456", "abcdef", "111111", "aaaaaa"}) {
            assertFalse(weak, simple.validate(weak));
        }
        assertTrue(simple.validate("1234567"));
        PhoneValidator phone = new PhoneValidator(context);
        // Spaces and a leading plus sign are accepted in a phone number; letters are not.
        assertTrue(phone.validate("+84 912 345 678"));
        assertFalse(phone.validate("call me"));

        RegexpValidator regexp = new RegexpValidator(context, R.string.validator_password_length);
        // Validating before setPattern must throw ValidationException rather than answer false.
        try {
            regexp.validate("abc123");
            throw new AssertionError("a validator without a pattern must refuse");
        } catch (ValidationException expected) {
        }
        // The pattern needs at least one letter and one digit, checked by lookaheads, and 6 to 32
        // characters from letters, digits and the listed symbols; space is not among them.
        regexp.setPattern(PASSWORD_PATTERN);
        assertTrue(regexp.validate("abc123"));
        // abcdef has no digit, abc 123 contains a space, and ab1 is shorter than six characters.
        assertFalse(regexp.validate("abcdef"));
        assertFalse(regexp.validate("abc 123"));
        assertFalse(regexp.validate("ab1"));
    }

    @Test
    public void fieldValidatorsShowTheFirstFailingRule() {
        // abc 123 passes the empty rule and fails the no-space rule, so that rule's message is
        // expected and the regexp rule's is not.
        TextInputLayout password = layout("abc 123");
        TextInputLayoutValidator validator = new TextInputLayoutValidator(password);
        validator.addValidator(new EmptyValidator(context));
        validator.addValidator(new NoSpaceValidator(context));
        RegexpValidator length = new RegexpValidator(context, R.string.validator_password_length);
        length.setPattern(PASSWORD_PATTERN);
        validator.addValidator(length);
        assertFalse(validator.validate());
        assertEquals(context.getString(R.string.validator_string_length_no_space), error(password));
        password.getEditText().setText("abc123");
        // A passing chain must clear the error and also turn off the layout's error display.
        assertTrue(validator.validate());
        assertNull(password.getError());
        assertFalse(password.isErrorEnabled());

        // a rule that cannot run shows its reason
        EditText username = new EditText(context);
        username.setText("alice");
        TextViewValidator textValidator = new TextViewValidator(username);
        // The rule has no pattern, so the chain fails and the exception's message is set on the
        // EditText.
        textValidator.addValidator(new RegexpValidator(context, R.string.validator_regexp));
        assertFalse(textValidator.validate());
        assertEquals("You can set Regexp Pattern first", username.getError().toString());
        username.setText("");
        TextViewValidator emptyValidator = new TextViewValidator(username);
        emptyValidator.addValidator(new EmptyValidator(context));
        assertFalse(emptyValidator.validate());
        assertEquals(context.getString(R.string.validator_empty), username.getError().toString());
        username.setText("bob");
        assertTrue(emptyValidator.validate());
        assertNull(username.getError());
    }

    @Test
    public void viewValidatorsCompareTheFields() {
        String mismatch = context.getString(R.string.validator_confirm);
        TextInputLayout password = layout("");
        TextInputLayout confirm = layout("");
        // ConfirmValidator shows its message on the confirm field, not on the password field; two
        // empty fields count as a mismatch.
        ConfirmValidator confirmValidator = new ConfirmValidator(password, confirm);
        assertFalse(confirmValidator.validate()); // both empty
        assertEquals(mismatch, error(confirm));
        password.getEditText().setText("abc123");
        confirm.getEditText().setText("abc124");
        assertFalse(confirmValidator.validate());
        confirm.getEditText().setText("abc123");
        assertTrue(confirmValidator.validate());
        assertNull(confirm.getError());

        EditText username = new EditText(context);
        // Fails when the username equals the password, and shows the message on the password
        // layout.
        UsernameDifferentValidator different = new UsernameDifferentValidator(username, password);
        assertTrue(different.validate()); // no username yet
        username.setText("abc123");
        assertFalse(different.validate());
        assertEquals(context.getString(R.string.validator_username_different_from_pass), error(password));
        username.setText("alice");
        assertTrue(different.validate());

        CheckBox terms = new CheckBox(context);
        // An unchecked box fails, with the error set on the CheckBox itself.
        CheckBoxValidator checkBox = new CheckBoxValidator(terms);
        assertFalse(checkBox.validate());
        assertEquals(context.getString(R.string.checkbox_validator), terms.getError().toString());
        terms.setChecked(true);
        assertTrue(checkBox.validate());
        assertNull(terms.getError());
    }

    @Test
    public void validateAllChecksEveryField() {
        TextInputLayout password = layout("");
        TextInputLayoutValidator passwordValidator = new TextInputLayoutValidator(password);
        passwordValidator.addValidator(new EmptyValidator(context));
        CheckBox terms = new CheckBox(context);
        ValidatorGroup group = new ValidatorGroup();
        group.addValidator(passwordValidator);
        group.addValidator(new CheckBoxValidator(terms));

        assertFalse(group.validateAll());
        // the first failure does not stop the others
        assertEquals(context.getString(R.string.validator_empty), error(password));
        assertEquals(context.getString(R.string.checkbox_validator), terms.getError().toString());

        password.getEditText().setText("abc123");
        // With the password filled in, the group still fails because of the unchecked box, and
        // this run clears the password error.
        assertFalse(group.validateAll());
        assertNull(password.getError());
        terms.setChecked(true);
        assertTrue(group.validateAll());
    }
}
