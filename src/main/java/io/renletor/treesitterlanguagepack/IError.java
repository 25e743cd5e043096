/*
 * Empty interface with no members, so implementing it requires no methods.
 */
package io.renletor.treesitterlanguagepack;

public interface IError {}
