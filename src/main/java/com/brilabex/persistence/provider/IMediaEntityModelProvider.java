/*
 * Root-entity model provider for MediaEntity that also returns a thing's content as raw bytes.
 */
package com.brilabex.persistence.provider;

import com.brilabex.ux.media.MediaEntity;

public interface IMediaEntityModelProvider extends IRootEntityModelProvider<MediaEntity>
{
	public byte[] getContent(String thingName) throws Exception;
}
