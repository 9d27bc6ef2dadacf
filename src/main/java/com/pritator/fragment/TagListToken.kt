package com.pritator.fragment

import com.pritator.model.comments.TagModel
import com.google.gson.reflect.TypeToken

import java.util.ArrayList

/**
 * Gson type token for a list of TagModel.
 */
class TagListToken : TypeToken<ArrayList<TagModel>>()
