/*
 * Empty subclass, so a contact carries exactly the ExternalAccountVO fields.
 */
package com.belmemex.models.personal;

public class ContactVO extends ExternalAccountVO {

}
