/*
 * Marks a permission as inbound purely through its own XStream alias "peInbound". All checks and
 * data come unchanged from BuddyPermissionTO.
 */
package net.fennetro.xbservice.buddy;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * BuddyPermissionToInbound enriches a buddy by permissions,
 * so the operations, the buddy is allowed to do, can be specified
 */
@XStreamAlias("peInbound")
public class BuddyPermissionToInbound extends BuddyPermissionTO {

  private static final long serialVersionUID = 6529981743800968208L;

  public BuddyPermissionToInbound(String name) {
    super(name);
  }

  public BuddyPermissionToInbound(String name, String crud, String description) {
    super(name, crud, description);
  }

}
