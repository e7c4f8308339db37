/*
 * Holds the mutable state of one request to download an application version: its status, retry
 * count, request, download and next-retry dates, a dependency flag, and the seeds and peers tied
 * to it. The seed and peer lists start out null and are created on the first add, which also drops
 * entries already present. Every other member is a plain getter or setter.
 */
package com.belrelia.updater.database;

import com.belrelia.updater.api.ApplicationVersion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ApplicationUpdateDownload 
{
	
	public enum 
	DownloadStatus 
	{
		NEW, DOWNLOADING, DOWNLOADED, VALIDATED, ERROR, IGNORED
	}
	
	/**
	 * Starts at -1 and changes only through setSequential.
	 */
	private long 
	sequential = -1;
	
	private ApplicationVersion 
	applicationVersion = null;
	
	/**
	 * Stays null until setStatus is called, so toString can print "Status: null.".
	 */
	private DownloadStatus 
	status = null;
	
	/**
	 * Starts at 0, because int fields default to zero.
	 */
	private int 
	retries;
	
	private Calendar 
	requestDate = null;
	
	private boolean 
	downloadDependencies = false;
	
	private Calendar 
	downloadDate = null;
	
	private Calendar
	nextRetryDate = null;
	
	/**
	 * Stays null until addSeed or setSeeds runs, so callers of getSeeds must handle null.
	 */
	private List<Seed>
	seeds = null;
	
	private List<Peer>
	peers = null;

	public ApplicationVersion 
	getApplicationVersion() 
	{
		return applicationVersion;
	}

	public void 
	setApplicationVersion(ApplicationVersion applicationVersion) 
	{
		this.applicationVersion = applicationVersion;
	}

	public boolean 
	isDownloadDependencies() 
	{
		return downloadDependencies;
	}

	public void 
	setDownloadDependencies(boolean downloadDependencies) 
	{
		this.downloadDependencies = downloadDependencies;
	}
	
	public List<Seed> 
	getSeeds() 
	{
		return seeds;
	}

	public void 
	addSeed(Seed seed) 
	{
		// Creates the list on first use; contains relies on Seed.equals, so adding a second equal
		// seed does nothing.
		if (this.seeds==null)
			this.seeds = new ArrayList<Seed>();
		if (!this.seeds.contains(seed))
			this.seeds.add(seed);
	}
	
	public void 
	setSeeds(List<Seed> seeds) 
	{
		// Keeps the given reference, so later addSeed calls append to the caller's own list.
		this.seeds = seeds;
	}
	
	public void 
	addPeer(Peer peer) 
	{
		// Uses the same lazy creation and equals-based duplicate check as addSeed.
		if (this.peers==null)
			this.peers = new ArrayList<Peer>();
		if (!this.peers.contains(peer))
			this.peers.add(peer);
	}
	
	public List<Peer> 
	getPeers() 
	{
		return peers;
	}

	public void 
	setPeers(List<Peer> peers) 
	{
		this.peers = peers;
	}

	@Override
	public String 
	toString() 
	{
		StringBuffer sb = new StringBuffer();
		// Leaves out the version text when no version is set, giving for example "Status: NEW.".
		if (this.applicationVersion!=null)
			sb.append(this.applicationVersion.toString()+", ");
		
		sb.append("Status: "+this.status+".");
		
		return sb.toString();
	}

	public DownloadStatus 
	getStatus() 
	{
		return status;
	}

	public void 
	setStatus(DownloadStatus status) 
	{
		this.status = status;
	}

	public int 
	getRetries() 
	{
		return retries;
	}

	public void 
	setRetries(int retries) 
	{
		this.retries = retries;
	}

	public Calendar 
	getRequestDate() 
	{
		return requestDate;
	}

	public void 
	setRequestDate(Calendar requestDate) 
	{
		this.requestDate = requestDate;
	}

	public Calendar 
	getDownloadDate() 
	{
		return downloadDate;
	}

	public void 
	setDownloadDate(Calendar downloadDate) 
	{
		this.downloadDate = downloadDate;
	}

	public Calendar 
	getNextRetryDate() 
	{
		return nextRetryDate;
	}

	public void 
	setNextRetryDate(Calendar nextRetryDate) 
	{
		this.nextRetryDate = nextRetryDate;
	}

	public long 
	getSequential() 
	{
		return sequential;
	}

	public void 
	setSequential(long sequential) 
	{
		this.sequential = sequential;
	}
	
}
