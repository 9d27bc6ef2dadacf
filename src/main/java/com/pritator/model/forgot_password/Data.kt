/*
 * Empty type for the data field of the forgot-password reply.
 */
package com.pritator.model.forgot_password

class Data
