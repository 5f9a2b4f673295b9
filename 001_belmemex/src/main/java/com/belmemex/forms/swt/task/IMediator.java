/*
 * Declares an interface with no members, usable only as a type.
 */
package com.belmemex.forms.swt.task;

public interface IMediator {
}
