/*
 * Helpers for content records. One turns a syncpoint into a root content node, and the other joins
 * path segments with a slash.
 */
package jp.veltaria.bridge.controller;

import jp.veltaria.api.def.ContentType;
import jp.veltaria.api.model.Content;
import jp.veltaria.api.model.Syncpoint;

import org.apache.commons.lang3.StringUtils;

public class BaseContentController extends BaseAppController {

	protected static final String CONTENT_PATH_SEPARATOR = "/";

	/**
	 * Copies the syncpoint's fields into a content typed as a syncpoint, so a syncpoint named Team
	 * gets the path /Team.
	 */
	protected Content syncpointToContent(Syncpoint s) {
		Content root = new Content();
		root.content_type = ContentType.SYNCPOINT;
		root.syncpoint_type = s.type;
		root.syncpoint_id = s.id;
		root.id = s.contents_root_id;
		root.title = s.name;
		root.content_length = s.storage_used_size;
		root.content_path = CONTENT_PATH_SEPARATOR + s.name;
		root.order_number = s.order_number;
		root.created = s.created;
		root.updated = s.updated;
		return root;
	}

	protected String getContentPath(String path, String filename) {
		// A blank path yields just the filename; path docs and file a.txt give docs/a.txt.
		return StringUtils.isBlank(path) ? filename : path + CONTENT_PATH_SEPARATOR + filename;
	}

}
