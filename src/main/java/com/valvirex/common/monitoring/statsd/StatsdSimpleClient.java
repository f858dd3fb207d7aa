package com.valvirex.common.monitoring.statsd;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

/**
 * Standalone program that sends sample StatsD counter and timer lines in an endless loop.
 */
public class StatsdSimpleClient {

    public static void main(String[] args) throws Exception {
        
    	//declare socket for datagram
    	DatagramSocket socket = new DatagramSocket();

        while(true){
        	
	        //prepare the message to send
	        //here is a sample of metrics collected:
	        //gorets:1|c
	        //glork:320|ms
	        //gaugor:333|g
	        //uniques:765|s
	    	int c = new Random().nextInt(10);
	        // Builds a counter line such as samplecounter:7|c, with the value drawn from 0 to 9.
	        String data = new StringBuilder("samplecounter:").append(c).append("|c").toString();
	        // statsd.host is resolved on each send. An unset property gives getByName(null), which
	        // yields the loopback address.
	        byte[]  d = data.getBytes();
	        //send the message
	        socket.send(new DatagramPacket(d, d.length, InetAddress.getByName(System.getProperty("statsd.host")), 8125));
	        System.out.println(new StringBuilder("[Send] ").append(data).append("...Sleep 10 seconds!").toString());
	        
	      //prepare the message to send
	    	data = new StringBuilder("sampletimer:").append(new Random().nextInt(30)).append("|ms").toString();
	        d = data.getBytes();
	        //send the message
	        socket.send(new DatagramPacket(d, d.length, InetAddress.getByName(System.getProperty("statsd.host")), 8125));
	        System.out.println(new StringBuilder("[Send] ").append(data).append("...Sleep 10 seconds!").toString());
	        
	        // A single 10-second pause follows both sends, so each metric goes out once per pass.
	        Thread.sleep(10000);
        }
        
    }
}
