// Stand-in for the P2P library's session-info structure (native binding): the app only creates it and hands it to PPCS_Check.
package com.p2p.pppp_api;

public class st_PPCS_Session {
}
