/*
 * Finds cameras on the local network by UDP broadcast. Each local broadcast address gets a
 * DiscoveryTask thread that sends a request to port 5001 five times, then collects replies for
 * about half a second on one socket bound to port 5002. The caller waits on each task's done flag,
 * merges the maps of payload to senders, sorts the senders by address text and parses each payload
 * as JSON to read its "mac" field. findIpByMac returns the first sender whose MAC matches.
 * updateCameraStatus instead sets the online state and local IP of each camera in AppState and
 * lists the cameras that did not answer.
 */
package com.telsarel.mscsecure.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.service.CameraStatusService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

public final class CameraDiscovery
{
    /**
     * Created once and then shared by every task thread and both public methods. Any task may
     * receive a reply to another task's broadcast, so results are merged before matching and it
     * does not matter which task got a reply.
     */
    private static DatagramSocket socket = null;

    /**
     * Task that schedules a physical device broadcast, then listens for
     * responses.
     */
    private static final class DiscoveryTask implements Runnable
    {
        private DatagramSocket socket;

        private InetAddress address;

        /**
         * Maps each reply's payload text to the set of addresses that sent it. Only run writes it,
         * and the collector reads it only after done is true.
         */
        HashMap<String, Set<InetAddress>> responses;

        /**
         * Marked volatile so the collecting thread sees the value that run sets. It is set even
         * after an exception, so the wait loops in the public methods end.
         */
        volatile boolean done;

        public DiscoveryTask(DatagramSocket socket, InetAddress address)
        {
            this.socket = socket;
            this.address = address;
            responses = new HashMap<String, Set<InetAddress>>();
            done = false;
        }

        public final void run()
        {
            try
            {
                // The request text is sent as platform-default bytes to port 5001 at the broadcast
                // address. Replies come back to the socket's local port, 5002.
                DatagramPacket dp = new DatagramPacket("msc-discovery-request".getBytes(), "msc-discovery-request".length(), address, 5001);

                // Send the request several times.
                for (int i = 0; i < 5; i++)
                {
                    socket.send(dp);
                    // Five sends 100 ms apart take about half a second before listening starts.
                    Thread.sleep(100);
                }

                // Read results for a while, and save them.
                socket.setSoTimeout(100);
                long startTime = System.currentTimeMillis();
                int timeoutMsecs = 500;
                // With a 100 ms receive timeout, each receive returns or throws within about 100
                // ms, so the loop stops shortly after 500 ms. Timeouts are caught inside the loop,
                // and listening continues.
                while (System.currentTimeMillis() < startTime + timeoutMsecs)
                {
                    try
                    {
                        // DatagramSocket cuts off any reply longer than 1000 bytes.
                        byte[] data = new byte[1000];
                        DatagramPacket incoming = new DatagramPacket(data, data.length);
                        socket.receive(incoming);
                        String s = new String(incoming.getData(), "UTF-8");
                        Set<InetAddress> responders = responses.get(s);
                        if (responders == null)
                        {
                            responders = new HashSet<InetAddress>();
                            responses.put(s, responders);
                        }
                        // The request is sent five times, so one device can reply more than once;
                        // the set keeps its address only once.
                        responders.add(incoming.getAddress());
                    }
                    catch (Exception e)
                    {
                        // swallow
                    }
                }
            }
            catch (Exception e)
            {
                // swallow
            }

            // Mark the task as finished.
            //
            done = true;
        }
    }

    /**
     * Broadcasts a discovery request on all local LAN broadcast domains and
     * returns the IP of the responder whose MAC matches, or "NOT_FOUND".
     */
    public static String findIpByMac(String macToMatch)
    {
        // Returned when no responder's MAC matches, or when an exception stops discovery.
        String returnVal = "NOT_FOUND";
        try
        {
            if (socket == null)
            {
                socket = new DatagramSocket(5002);
            }

            // Spawn a broadcast worker for each broadcast address on the host
            final List<DiscoveryTask> workers = new ArrayList<DiscoveryTask>();
            // If no interface has a broadcast address, no task starts and the result stays
            // "NOT_FOUND".
            final List<InetAddress> cidrs = new ArrayList<InetAddress>(getBroadcastAddresses());

            List<Future<DiscoveryTask>> futures = new ArrayList<Future<DiscoveryTask>>();
            for (InetAddress cidr : cidrs)
            {
                DiscoveryTask task = new DiscoveryTask(socket, cidr);
                workers.add(task);
                new Thread(task).start();
            }

            // Collect the device returns
            HashMap<String, Set<InetAddress>> responses = new HashMap<String, Set<InetAddress>>();
            for (DiscoveryTask worker : workers)
            {
                while (!worker.done)
                {
                    Thread.sleep(100);
                }
                // putAll replaces the set for a payload key that an earlier worker already
                // supplied.
                responses.putAll(worker.responses);
            }

            // Get everybody that responded, and sort by IP.
            //
            Set<InetAddress> set = new HashSet<InetAddress>();
            for (Set<InetAddress> addresses : responses.values())
            {
                set.addAll(addresses);
            }
            final List<InetAddress> addrs = new ArrayList<InetAddress>(set);
            Collections.sort(addrs, new Comparator<InetAddress>()
            {
                @Override
                public int compare(InetAddress o1, InetAddress o2)
                {
                    return o1.toString().compareTo(o2.toString());
                }
            });

            ObjectMapper mapper = new ObjectMapper();

            // Match the MAC in each responder's payload
            for (InetAddress address : addrs)
            {
                for (String msgPayload : responses.keySet())
                {
                    // Only the payloads this address sent are parsed for it.
                    if (responses.get(msgPayload).contains(address))
                    {
                        try
                        {
                            JsonNode jNode = mapper.readTree(msgPayload);
                            // path returns a missing node whose text is empty rather than null, so
                            // a reply without "mac" never matches a non-empty macToMatch.
                            String macAddr = jNode.path("mac").asText();
                            if (macAddr != null && macAddr.toUpperCase().equals(macToMatch.toUpperCase()))
                                return address.toString().replace("/", "");
                        }
                        catch (JsonProcessingException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return returnVal;
    }

    private static List<InetAddress> getBroadcastAddresses() throws Exception
    {
        Enumeration<NetworkInterface> items = NetworkInterface.getNetworkInterfaces();
        ArrayList<InetAddress> broadcastAddresses = new ArrayList<InetAddress>();
        // If the system property "openhapp.discovery.address" is set, interface scanning is
        // skipped and only that single target is used.
        String target = System.getProperty("openhapp.discovery.address");
        if (target != null)
        {
            broadcastAddresses.add(InetAddress.getByName(target));
            return broadcastAddresses;
        }
        while (items.hasMoreElements())
        {
            NetworkInterface nextInterface = items.nextElement();
            if (nextInterface != null && !nextInterface.isLoopback() && nextInterface.isUp())
            {
                List<InterfaceAddress> interfaceAddresses = nextInterface.getInterfaceAddresses();
                for (InterfaceAddress interfaceAddress : interfaceAddresses)
                {
                    if (interfaceAddress != null)
                    {
                        // IPv4 addresses give their broadcast address. IPv6 addresses give null
                        // and are skipped.
                        InetAddress broadcastAddress = interfaceAddress.getBroadcast();
                        if (broadcastAddress != null)
                        {
                            broadcastAddresses.add(broadcastAddress);
                        }
                    }
                }
            }
        }

        return broadcastAddresses;
    }


    /**
     * Runs the same broadcast, merge and sort as findIpByMac, then updates every camera in
     * AppState.cameras from the replies instead of stopping at the first match.
     */
    public static void updateCameraStatus()
    {
        try
        {
            if (socket == null)
            {
                socket = new DatagramSocket(5002);
            }

            // Spawn a broadcast worker for each broadcast address on the host
            final List<DiscoveryTask> workers = new ArrayList<DiscoveryTask>();
            final List<InetAddress> cidrs = new ArrayList<InetAddress>(getBroadcastAddresses());
            // Holds the uppercased MAC of every parsed reply. The offline pass below uses it.
            ArrayList<String> localMacs = new ArrayList<String>();

            for (InetAddress cidr : cidrs)
            {
                DiscoveryTask task = new DiscoveryTask(socket, cidr);
                workers.add(task);
                new Thread(task).start();
            }

            // Collect the device returns
            HashMap<String, Set<InetAddress>> responses = new HashMap<String, Set<InetAddress>>();
            for (DiscoveryTask worker : workers)
            {
                while (!worker.done)
                {
                    Thread.sleep(100);
                }
                responses.putAll(worker.responses);
            }

            // Get everybody that responded, and sort by IP.
            //
            Set<InetAddress> set = new HashSet<InetAddress>();
            for (Set<InetAddress> addresses : responses.values())
            {
                set.addAll(addresses);
            }
            final List<InetAddress> addrs = new ArrayList<InetAddress>(set);
            Collections.sort(addrs, new Comparator<InetAddress>()
            {
                @Override
                public int compare(InetAddress o1, InetAddress o2)
                {
                    return o1.toString().compareTo(o2.toString());
                }
            });

            ObjectMapper mapper = new ObjectMapper();

            // Mark responding cameras online and record their local IP
            for (InetAddress address : addrs)
            {
                for (String msgPayload : responses.keySet())
                {
                    if (responses.get(msgPayload).contains(address))
                    {
                        try
                        {
                            JsonNode jNode = mapper.readTree(msgPayload);
                            // Uppercased here so the offline pass can test it against uppercased
                            // camera MACs.
                            String macAddress = jNode.path("mac").asText().toUpperCase();

                            if (macAddress != null)
                            {
                                localMacs.add(macAddress);
                                Boolean isOnline = true;
                                String localHost = address.toString().replace("/", "");

                                // Every camera whose MAC equals the reply's MAC, ignoring case,
                                // gets this sender as its local IP and is marked online.
                                for (int i=0;i<AppState.cameras.size();i++)
                                if (AppState.cameras.size()>0 && AppState.cameras.get(i).getMacAddress().equalsIgnoreCase(macAddress))
                                {
                                    AppState.cameras.get(i).saveLocalIp(localHost, true);
                                    AppState.cameras.get(i).saveOnline(isOnline, true);
                                }
                            }
                        }
                        catch (JsonProcessingException e)
                        {
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Set status offline for cameras without broadcast response
            CameraStatusService.offlineMacAddresses.clear();
            // A camera whose uppercased MAC is not among the replies is marked offline, and its
            // MAC is added to the offline list as stored. The list was cleared just before, so it
            // holds only this run's result.
            for (int i=0;i<AppState.cameras.size();i++)
            {
                String mac = AppState.cameras.get(i).getMacAddress();
                if (!localMacs.contains(mac.toUpperCase()))
                {
                    Boolean isOnline = false;
                    if (AppState.cameras.size()>0 && AppState.cameras.get(i).getMacAddress().equals(mac))
                    {
                        AppState.cameras.get(i).saveOnline(isOnline, true);
                    }
                    CameraStatusService.offlineMacAddresses.add(mac);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
