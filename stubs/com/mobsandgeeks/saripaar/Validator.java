/*
 * Small replacement for Saripaar's Validator (the library is not served): checks the text views
 * of the controller's fields annotated with @NotEmpty or @Email, in the order the fields are
 * declared, and reports to the listener at once.
 */
package com.mobsandgeeks.saripaar;

import android.util.Patterns;
import android.widget.TextView;

import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Validator {

    public interface ValidationListener {
        void onValidationSucceeded();

        void onValidationFailed(List<ValidationError> errors);
    }

    private final Object controller;
    private ValidationListener listener;

    public Validator(Object controller) {
        this.controller = controller;
    }

    public void setValidationListener(ValidationListener listener) {
        this.listener = listener;
    }

    public void validate() {
        List<ValidationError> errors = new ArrayList<>();
        for (Class<?> c = controller.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Only @Email and @NotEmpty are read in this stub; the real Saripaar Validator
                // also applies its other rule annotations, such as @Password and @Length, which
                // this stub never checks.
                Email email = field.getAnnotation(Email.class);
                NotEmpty notEmpty = field.getAnnotation(NotEmpty.class);
                if (email == null && notEmpty == null) {
                    continue;
                }
                TextView view;
                try {
                    field.setAccessible(true);
                    view = (TextView) field.get(controller);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                String text = view.getText().toString();
                List<String> messages = new ArrayList<>();
                if (email != null && !Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                    messages.add(email.message());
                }
                if (notEmpty != null && text.isEmpty()) {
                    messages.add(notEmpty.message());
                }
                if (!messages.isEmpty()) {
                    errors.add(new ValidationError(view, messages));
                }
            }
        }
        if (errors.isEmpty()) {
            listener.onValidationSucceeded();
        } else {
            listener.onValidationFailed(errors);
        }
    }
}
