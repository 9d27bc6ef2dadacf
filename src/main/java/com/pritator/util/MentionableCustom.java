/*
 * Extends the Spyglass Mentionable interface with accessors for a mention's id, type and user
 * name.
 */
package com.pritator.util;

import com.linkedin.android.spyglass.mentions.Mentionable;

public interface MentionableCustom extends Mentionable {

    String getMentionId();
    String getMentionType();
    String getMentionUserName();
}
