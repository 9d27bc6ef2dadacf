/*
 * An empty class with no members, used as UpdatedNotification's data.
 */
package com.pritator.model.notification_update

class Data
