/*
 * Marker type shared by network name hints, such as ParentNodeNameHint.
 */
package com.brilabex.persistence.search2.hint;

public interface INetworkNameHint extends IHint {}
