// Stand-in for the Umeng SNS share SDK's exception (com.umeng.api.exp), which no registry serves.
package com.umeng.api.exp;

public class UMSNSException extends Exception {
	private static final long serialVersionUID = 1L;
}
