// Stand-in for the old Audience Network API (com.facebook.ads): an ad unit.
package com.facebook.ads;

public interface Ad {
}
