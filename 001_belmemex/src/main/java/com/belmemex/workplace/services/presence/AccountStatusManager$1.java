/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.belmemex.workplace.services.presence;

class AccountStatusManager$1 {}
