/*
 * One server's host, with the latency and credit that Scheduler ranks it by.
 */
package net.rentarex;

final class ServerEntry {
  public String host;
  
  public int latency;
  
  public int credit;

  ServerEntry(Scheduler owner) {}
}
