/*
 * Data declares no properties, so Gson ignores any fields in its JSON.
 */
package com.pritator.model.complete_profile

class Data
