/*
 * Marks a permission as outbound purely through its own XStream alias "peOutbound". All checks and
 * data come unchanged from BuddyPermissionTO.
 */
package net.fennetro.xbservice.buddy;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * BuddyPermissionToOutbound enriches a buddy by permissions,
 * so the operations, the buddy is allowed to do, can be specified
 */
@XStreamAlias("peOutbound")
public class BuddyPermissionToOutbound extends BuddyPermissionTO {

  private static final long serialVersionUID = -3635420737904765779L;

  public BuddyPermissionToOutbound(String name) {
    super(name);
  }

  public BuddyPermissionToOutbound(String name, String crud, String description) {
    super(name, crud, description);
  }

}
