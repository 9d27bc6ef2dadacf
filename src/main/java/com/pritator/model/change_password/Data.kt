/*
 * Empty payload type, so any JSON fields sent under it are ignored.
 */
package com.pritator.model.change_password

class Data
