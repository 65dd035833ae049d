/*
 * Mutable holder that lets a called method hand back a string id.
 */
package com.talsafen.translator;

class RuleId
{
	String id;
}
