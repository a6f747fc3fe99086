/*
 * Has no fields; DocMetaActionProcessor accepts it but never reads it.
 */
package com.vellelia.distro.tech.bootsupport.yigoaction.yigo.meta;

public class DocMetaActionRequest {
}
