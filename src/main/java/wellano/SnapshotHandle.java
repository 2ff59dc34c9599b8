/*
 * Runs snapshot, mirror and tier-migration jobs for schedules by sending commands to storage
 * devices through agents on port 58632. Each public entry point fills parallel per-schedule
 * arrays, then a worker method reads them. Position 0 of every array is the schedule that
 * triggered the job, and later positions are group companions returned by the schedule thread.
 * Host LUN locks are taken through a SnapshotCmd together with the schedule thread's volume lock,
 * and they are released in finally blocks. Raw device records are decoded at fixed offsets with
 * Tool, and outcomes are reported as events through the server's event manager.
 */
package wellano;

import autoraidclass.Agent;
import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.EIException;
import autoraidclass.data.SnapVol;
import autoraidclass.data.SnapVss;
import autoraidclass.dataService.BackupSchedule;
import autoraidclass.dataService.DataServiceDatabase;
import autoraidclass.dataService.dataServiceCode;
import autoraidclass.snapshot.DBFlushException;
import autoraidclass.snapshot.SnapshotCmd;
import autoraidclass.snapshot.SnapshotException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import ndmp.data.Rule;
import ndmp.data.Schedule;

import org.apache.log4j.Logger;

import tool.Tool;

public class SnapshotHandle {
	static Logger log = Logger.getLogger("ndmp_log");
	
	Server server;
	String snapshot_str;
	
	static int[][] cfg_pages={
		{0, 0, 96},
		{1, 8, 108},
		{6, 1, 24}
    };
    /**
     * Size of the raw record buffer for each mirror pair. makeMirror allocates the buffer and
     * updateSMPData fills it in place.
     */
    static int SMP_DATA_LEN=96;
    /**
     * Byte offsets into a raw base record. AFFMEDIA_LOW is read as a 4-byte int (the LD id) in
     * makeSnapshot_EI2, and as an 8-byte long compared with a BAT id in makeSASTierMigrate.
     */
    static int BAS_DATA_SAS_UID=0;
    static int BAS_DATA_BAS_UID=20;
    static int BAS_DATA_AFFMEDIA_LOW=28;
    static int BAS_DATA_AFFMEDIA_HIGH=32;
    /**
     * Byte offsets into a raw BAT record. A non-zero 4-byte value at ACTTIME marks the BAT as
     * activated, which is how BASHasBATACount_raw, BASHasEmptyBAT_raw and makeAsyncBATReady tell
     * used BATs from empty ones.
     */
    static int BAT_DATA_SAS_UID=0;
    static int BAT_DATA_BAS_UID=8;
    static int BAT_DATA_BAT_UID=16;
    static int BAT_DATA_ACTTIME=40;
    static int SMS_DATA_SAS_UID=0;
    static int SMS_DATA_SMS_UID=20;
    /**
     * Byte offsets into the SMP record body, which updateSMPData copies into mirror_smp_data after
     * skipping its 24-byte header.
     */
    static int SMP_DATA_SAS_UID=0;
    static int SMP_DATA_SRCSMS_UID=8;
    static int SMP_DATA_DSTSMS_UID=16;
    static int SMP_DATA_SMP_UID=24;
    /**
     * Indexed by schedule position, the same index used by sDevice, rDevice and every snap_ and
     * mirror_ array, so all of them must be sized from this array.
     */
    public Schedule[] schedules;
	
	int map_logicalChl=-1;
	int map_scsiid=-1;
	int map_lunNo=-1;
    /**
     * One slot per schedule position in makeSnapshot2. The tiering paths use snap_bas_id with two
     * slots: slot 0 is the base being tuned and slot 1 is the second base, logged as BASForSI.
     */
    public long[] snap_bas_id;
    public long[] snap_bat_id;
    public long[] snap_sas_id;
    
    public byte[][] snap_bat_data;
    /**
     * Set true for every position by makeSnapshot2 and cleared when an image limit is reached.
     * snapshot_prune reads it to decide whether to create a replacement empty BAT.
     */
    public boolean[] createNewBAT;
    /**
     * Raw BAT records of each position's base. makeSnapshot_EI2 re-gathers them after pruning and
     * appends the newly activated BAT.
     */
    public ArrayList[] belongBATs;//snapshot's BAT
	/**
	 * First index is the schedule position; second is side 0 (source device) or side 1
	 * (destination device). These arrays are allocated only for the STARTSYNCASNAP type, and a
	 * base id of -1 disables that side.
	 */
	public long[][] mirror_snap_bas_id;
    public long[][] mirror_snap_bat_id;
    public long[][] mirror_snap_sas_id;
    public byte[][][] mirror_snap_bat_data;
    public boolean[][] mirror_createNewBAT;
    public ArrayList[][] mirror_belongBATs;//snapshot's BAT
    /**
     * The source SMS and SMP ids are parsed from the target password in makeMirror. The
     * destination SMS id is read later from the refreshed SMP record in makeMirror_EI.
     */
    public long[] mirror_src_sms_id;
    public long[] mirror_dst_sms_id;
    public long[] mirror_smp_id;
    public byte[][] mirror_smp_data;
    /**
     * Base ids for async transfer, read from SMP labels in startAsync. They are allocated only for
     * the STARTSYNCA and STARTSYNCASNAP types.
     */
    public long[] mirror_src_async_bas_id;
    public long[] mirror_dst_async_bas_id;
	/**
	 * rDevice[i] is set only when the password carries an "ip/name/uid" remote target. When it is
	 * null, destination-side work in startAsync runs on the source device.
	 */
	public Device[] sDevice=null;
	public Device[] rDevice=null;
    
	String snap_volName;
	SnapshotCmd snap;
	SnapVss snapVss;
	Agent agent;
	/**
	 * Epoch milliseconds set after the work finishes. The VSS path instead uses the snapshot's own
	 * creation timestamp.
	 */
	public long snapshot_time;
	public String new_backup_path;
	
	public SnapshotHandle(Server server){
		this.server=server;		
	}
    /**
     * Resets the single-slot arrays, then dispatches on substrings of snapshot_str. "agent" is
     * tested first, so a string containing both words takes the agent path; a string containing
     * neither returns null.
     */
    public String makeSnapshot(String snapshot_str, String new_backup_path) throws Exception{
    	map_logicalChl=-1;
    	map_scsiid=-1;
    	map_lunNo=-1;
		this.snapshot_str=snapshot_str;
		snap_bas_id=new long[1];
		snap_bat_id=new long[1];
		snap_sas_id=new long[1];
		snap_bat_data=new byte[1][];
		belongBATs=new ArrayList[1];
		if(snapshot_str.indexOf("agent")>=0){
			return makeSnapshot_EI(new_backup_path);
		}else if(snapshot_str.indexOf("vss")>=0){
			return makeSnapshot_VSS(new_backup_path);
		}
		return null;
    }
    /**
     * Builds the pair list with mySchedule at position 0 followed by the mirror companions. Each
     * target password is split on '+' into decimal fields: [0] source SMS id and [1] SMP id.
     * STARTSYNCASNAP also reads [2], the source snapshot base, and [3], either a destination base
     * id or an "ip/name/uid/basid" remote spec. For example, "10+20+30+40" gives SMS 10, SMP 20
     * and snapshot bases 30 and 40 with no remote device.
     */
    public void makeMirror(String snapshot_str, Schedule mySchedule) throws Exception{
		this.snapshot_str=snapshot_str;
		ArrayList mirror_schedules=server.scheduleThread.getMultiMirrorSchedules(mySchedule.group,mySchedule.bu_type);
		schedules=new Schedule[1+mirror_schedules.size()];
		mirror_src_sms_id=new long[schedules.length];
	    mirror_dst_sms_id=new long[schedules.length];
	    mirror_smp_id=new long[schedules.length];
	    mirror_smp_data=new byte[schedules.length][];
		rDevice=new Device[schedules.length];
		sDevice=new Device[schedules.length];
    	// The SNAP type is tested before the plain async type. Because indexOf matches substrings,
    	// this order matters whenever one type string contains the other.
    	if(mySchedule.bu_type.indexOf(ScheduleThread.TYPE_STARTSYNCASNAP)>=0){
    		mirror_snap_bas_id=new long[schedules.length][];
    		mirror_snap_bat_id=new long[schedules.length][];
    		mirror_snap_sas_id=new long[schedules.length][];
    		mirror_belongBATs=new ArrayList[schedules.length][];
    		mirror_snap_bat_data =new byte[schedules.length][][];
    		mirror_createNewBAT=new boolean[schedules.length][];
    		mirror_src_async_bas_id=new long[schedules.length];
    		mirror_dst_async_bas_id=new long[schedules.length];
    	}else if(mySchedule.bu_type.indexOf(ScheduleThread.TYPE_STARTSYNCA)>=0){
    		mirror_src_async_bas_id=new long[schedules.length];
    		mirror_dst_async_bas_id=new long[schedules.length];
    	}
		for(int i=0;i<schedules.length;i++){
			if(i==0){
				schedules[0]=mySchedule;
			}else{
				schedules[i]=(Schedule)mirror_schedules.get(i-1);
			}
			// Passing the array being filled lets later positions reuse a device already opened
			// for the same IP.
			sDevice[i]=getHaveConnectedDevice(schedules[i].targetAuth.id,sDevice);
			String[] pwd_array=schedules[i].targetAuth.pwd.split("[+]");
			mirror_src_sms_id[i]=Long.parseLong(pwd_array[0]);
			mirror_smp_id[i]=Long.parseLong(pwd_array[1]);
	    	if(mySchedule.bu_type.indexOf(ScheduleThread.TYPE_STARTSYNCASNAP)>=0){
	    		mirror_snap_bas_id[i]=new long[2];
	        	mirror_snap_bat_id[i]=new long[2];
	    		mirror_snap_sas_id[i]=new long[2];
	    		mirror_belongBATs[i]=new ArrayList[2];
	    		mirror_snap_bat_data[i] =new byte[2][];
	        	mirror_snap_bas_id[i][0]=Long.parseLong(pwd_array[2]);
	        	if(pwd_array[3].indexOf("/")>=0){
	        		// The post-decrement gives up to four identification attempts, with a 200 ms
	        		// sleep after each failed one. Trace: the checks see 3, 2, 1 and 0, and the
	        		// loop stops when 0 > 0 is false.
	        		int retry_count=3;
    				String[] targetid_array=pwd_array[3].split("[/]");
	            	String dev_ip=targetid_array[0];
	            	String mydevName=targetid_array[1];
	            	int dev_uid=Integer.parseInt(targetid_array[2]);
	            	mirror_snap_bas_id[i][1]=Long.parseLong(targetid_array[3]);
	            	rDevice[i]=new Device(dev_ip,58632,dev_uid,dev_uid,(byte)8,false,true);
					rDevice[i].getAgent().setIOTimeout(4);
	            	do{
	            		rDevice[i].initObjInterfaceIdentifierCode();
	            		if(rDevice[i].objInterfaceIdCode<=0){
	        				try{
	        					Thread.currentThread().sleep(200);
	        				}catch(Exception e){}
	            		}
	            	}while(rDevice[i].objInterfaceIdCode<=0&&retry_count-->0);
	            	// A remote device that never identifies aborts the whole mirror job. Devices
	            	// already opened for earlier positions stay in the arrays.
	            	if(rDevice[i].objInterfaceIdCode<=0){
	                	log.debug("rDevice.objInterfaceIdCode not acceptable!! = "+rDevice[i].objInterfaceIdCode);
	            		rDevice[i]=null;
	                	throw new EIException(1,"rDevice.objInterfaceIdCode not acceptable!!");
	            	}
				}else{
		        	mirror_snap_bas_id[i][1]=Long.parseLong(pwd_array[3]);	
				}
	        	// Both sides start false. startAsync sets a side true only after activating its
	        	// snapshot BAT, and async_snapshot_close creates a replacement only for sides
	        	// marked true.
	        	mirror_createNewBAT[i]=new boolean[2];
	        	mirror_createNewBAT[i][0]=false;
	        	mirror_createNewBAT[i][1]=false;
	    	}else if(mySchedule.bu_type.indexOf(ScheduleThread.TYPE_STARTSYNCA)>=0){
	        	// A remote device is opened only when the password has exactly three '+' fields
	        	// and the third contains '/'.
	        	if(pwd_array.length==3 && pwd_array[2].indexOf("/")>=0){
	        		int retry_count=3;
    				String[] targetid_array=pwd_array[2].split("[/]");
	            	String dev_ip=targetid_array[0];
	            	String mydevName=targetid_array[1];
	        		int dev_uid=Integer.parseInt(targetid_array[2]);
	            	rDevice[i]=new Device(dev_ip,58632,dev_uid,dev_uid,(byte)8,false,true);
	        		rDevice[i].getAgent().setIOTimeout(4);
	            	do{
	            		rDevice[i].initObjInterfaceIdentifierCode();
	            		if(rDevice[i].objInterfaceIdCode<=0){
	        				try{
	        					Thread.currentThread().sleep(200);
	        				}catch(Exception e){}
	            		}
	            	}while(rDevice[i].objInterfaceIdCode<=0&&retry_count-->0);
	            	if(rDevice[i].objInterfaceIdCode<=0){
	                	log.debug("rDevice.objInterfaceIdCode not acceptable!! = "+rDevice[i].objInterfaceIdCode);
	            		rDevice[i]=null;
	                	throw new EIException(1,"rDevice.objInterfaceIdCode not acceptable!!");
	            	}	        		
	        	}
	    	}
	    	mirror_smp_data[i]=new byte[SMP_DATA_LEN];
		}
		// Runs only after every position has its device, ids and buffer ready, because
		// makeMirror_EI reads all of them.
		makeMirror_EI();
    }
    /**
     * The target id is either "ip/name/uid" or a bare uid meaning localhost. For example,
     * "host/name/3" gives IP host and uid 3, while "7" gives localhost and uid 7. The reuse scan
     * compares only the IP, so schedules with different uids on one host share a Device, and
     * getSetSourceDevice rebinds it before each use.
     */
    public Device getHaveConnectedDevice(String target_id,Device[] devs) throws Exception{
    	String dev_ip;
    	String mydevName;
    	int dev_uid;
    	if (target_id.indexOf("/")>=0) {
			String[] targetid_array=target_id.split("[/]");
			dev_ip=targetid_array[0];
			mydevName=targetid_array[1];
			dev_uid=Integer.parseInt(targetid_array[2]);
		} else {
			dev_ip="localhost";
			mydevName="";
			dev_uid=Integer.parseInt(target_id);
		}
		Device rtnDevice;
		// reuse a device already connected to the same address
		for(int i=0;i<devs.length;i++){
			if(devs[i]==null) continue;
			if(devs[i].getAgent().ip.equals(dev_ip)){
				return devs[i];
			}
		}
    	// A new device gets the same four-attempt identification loop as makeMirror and throws
    	// EIException when identification keeps failing.
    	rtnDevice=new Device(dev_ip,58632,dev_uid,dev_uid,(byte)8,false,true);
		rtnDevice.getAgent().setIOTimeout(4);
    	int retry_count=3;
    	do{
    		rtnDevice.initObjInterfaceIdentifierCode();
    		if(rtnDevice.objInterfaceIdCode<=0){
				try{
					Thread.currentThread().sleep(200);
				}catch(Exception e){}
    		}
    	}while(rtnDevice.objInterfaceIdCode<=0&&retry_count-->0);
    	if(rtnDevice.objInterfaceIdCode<=0){
        	log.debug("device.objInterfaceIdCode not acceptable!! = "+rtnDevice.objInterfaceIdCode);
        	throw new EIException(1,"device.objInterfaceIdCode not acceptable!!");
    	}
		return rtnDevice;
    }
    /**
     * Mutates the shared Device so that its uid and deviceID match this schedule's target. Callers
     * invoke it before every device command because several positions may hold the same Device
     * object.
     */
    public Device getSetSourceDevice(Device dev, Schedule sch){
    	int dev_uid;
    	String target_id = sch.targetAuth.id;
    	if (target_id.indexOf("/")>=0) {
			String[] targetid_array=target_id.split("[/]");
			dev_uid=Integer.parseInt(targetid_array[2]);
		} else {
			dev_uid=Integer.parseInt(target_id);
		}
    	dev.uid=dev_uid;
    	dev.deviceID=dev_uid;
		return dev;
    }
    /**
     * Collects the group's create schedules, parses each target password as a decimal base id, and
     * marks every position as allowed to create a new BAT. makeSnapshot_EI2 runs only when
     * snapshot_str contains "agent".
     */
    public void makeSnapshot2(String snapshot_str, Schedule mySchedule) throws Exception{
		ArrayList create_schedules=server.scheduleThread.getMultiCreateSchedules(mySchedule.group);
		snap_bas_id=new long[1+create_schedules.size()];
		snap_bat_id=new long[1+create_schedules.size()];
		snap_sas_id=new long[1+create_schedules.size()];
		
		snap_bat_data=new byte[1+create_schedules.size()][];
		belongBATs=new ArrayList[1+create_schedules.size()];
		createNewBAT=new boolean[1+create_schedules.size()];
		
		this.schedules=new Schedule[1+create_schedules.size()];
		sDevice=new Device[this.schedules.length];
		for(int i=0;i<this.schedules.length;i++){
			createNewBAT[i]=true;
			if(i==0){
				snap_bas_id[0]=Long.parseLong(mySchedule.targetAuth.pwd);
				this.schedules[0]=mySchedule;
			}else{
				Schedule mTSchedule=(Schedule)create_schedules.get(i-1);
				this.schedules[i]=mTSchedule;
				snap_bas_id[i]=Long.parseLong(mTSchedule.targetAuth.pwd);
			}
			sDevice[i]=getHaveConnectedDevice(this.schedules[i].targetAuth.id,sDevice);
		}
		this.snapshot_str=snapshot_str;
		if(snapshot_str.indexOf("agent")>=0){
			makeSnapshot_EI2();
		}
    }
    /**
     * Returns 0 while the pool is still migrating or when its record cannot be read, and 1 once
     * migration has finished. The priority comes from the every_time field of the first rule of
     * type 3.
     */
    public int makeSASMigrate(String snapshot_str,Schedule mySchedule) throws Exception{
		snap_sas_id=new long[1];
		schedules=new Schedule[1];
		sDevice=new Device[this.schedules.length];
		schedules[0]=mySchedule;
		snap_sas_id[0]=Long.parseLong(schedules[0].targetAuth.pwd);
		sDevice[0]=getHaveConnectedDevice(this.schedules[0].targetAuth.id,sDevice);
		this.snapshot_str=snapshot_str;
		
		try{
			// The record itself is unused; the read serves only to check that the pool id answers,
			// and any failure ends the call with 0.
			byte[] sasData = sDevice[0].getSASData_raw(snap_sas_id[0]);
		}catch(Exception e){
			log.debug("getSASData_raw error:",e);
			return 0;
		}
		if(sDevice[0].isSASInMigrating_raw(snap_sas_id[0])){
			//fetch ndmp task priority from rule
			int priority=-1;
			for(Object r0: schedules[0].rules) {
				Rule r=(Rule)r0;
				if(r.type==3) {
					priority = r.every_time;
					break;
				}
			}
			if(priority != -1)
			{
				sDevice[0].setSASMigratePriority_raw(snap_sas_id[0], priority);
				// The value sent to the device is remapped only for the event text, which indexes
				// dataServiceCode.priority. For example, 5 is sent to the device and priority[3]
				// is shown; values other than 3, 5 and 6 index the table unchanged.
				try{
					//3->1, 5->3, 6->5
					if(priority==3)
						priority=1;
					else
					if(priority==5)
						priority=3;
					else
					if(priority==6)
						priority=5;
					long eventId = server.evtMgr.issueEvent(10,
					"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" POOL ID:0x"+Long.toHexString(snap_sas_id[0])+
					" Migration Priority:"+dataServiceCode.priority[priority]
					);
					server.issueNewEvent(eventId);
				}catch(Exception e){}
			}else {
				log.debug("makeSASMigrate can't find priority rule");
			}
			return 0;
		}else{
			try{
				// The completion event reports the name of the first rule as the schedule name, as
				// the other events here do.
				long eventId = server.evtMgr.issueEvent(10,
				"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" POOL ID:0x"+Long.toHexString(snap_sas_id[0])+" Migration Completed"
				);
				server.issueNewEvent(eventId);
			}catch(Exception e1){}
		}
		return 1;
    }
    /**
     * The target password must hold three decimal '+' fields: pool id, the base to tune, and the
     * second base. The private overload then runs with every BAT gathered from the pool.
     */
    public int makeBATTierMigrate(String snapshot_str,Schedule mySchedule) throws Exception{
		snap_sas_id=new long[1];
		snap_bas_id=new long[2];
		schedules=new Schedule[1];
		sDevice=new Device[this.schedules.length];
		schedules[0]=mySchedule;
		String[] pwd_array=schedules[0].targetAuth.pwd.split("[+]");
		snap_sas_id[0]=Long.parseLong(pwd_array[0]);
		snap_bas_id[0]=Long.parseLong(pwd_array[1]);
		snap_bas_id[1]=Long.parseLong(pwd_array[2]);
		sDevice[0]=getHaveConnectedDevice(this.schedules[0].targetAuth.id,sDevice);

		return makeBATTierMigrate(snapshot_str, sDevice[0].GatherBATs_raw(snap_sas_id[0]));
	}
    /**
     * Walks every BAT of the pool. A BAT is skipped when virtualObjAttribute[6] is blank or when
     * its base reports a migration in progress. Otherwise each base whose AFFMEDIA_LOW matches the
     * BAT id goes through makeBATTierMigrate. The snap_ fields are overwritten for each BAT
     * because the private overload reads them. Failures are only logged, and the result is 0
     * either way.
     */
    public int makeSASTierMigrate(String snapshot_str,Schedule mySchedule) throws Exception{
		snap_sas_id=new long[1];
		snap_bas_id=new long[2];
		snap_bat_id=new long[1];
		schedules=new Schedule[1];
		sDevice=new Device[this.schedules.length];
		schedules[0]=mySchedule;
		snap_sas_id[0]=Long.parseLong(schedules[0].targetAuth.pwd);
		sDevice[0]=getHaveConnectedDevice(this.schedules[0].targetAuth.id,sDevice);

		ArrayList batList = sDevice[0].GatherBATs_raw(snap_sas_id[0]);
		// The inner scan walks this copy, so it runs over the full BAT list independently of the
		// outer iteration.
		ArrayList batListBak = new ArrayList(batList);
		for(Object _o:batList) {
			byte tier_bat[] = (byte[]) _o;
			snap_sas_id[0] = Tool.getLong(tier_bat, BAT_DATA_SAS_UID, 8);
			snap_bas_id[0] = Tool.getLong(tier_bat, BAT_DATA_BAS_UID, 8);
			snap_bat_id[0] = Tool.getLong(tier_bat, BAT_DATA_BAT_UID, 8);

			String ro_attri=
			sDevice[0].getObjectAttri_raw(18,
					snap_sas_id[0], snap_bas_id[0], snap_bat_id[0],
					dataServiceCode.virtualObjAttribute[6]);
			log.debug("BAT:"+ Long.toHexString(snap_bat_id[0]).toUpperCase());

			if(ro_attri.trim().length()==0) 
				continue; //attribute not set, skip this BAT

			byte tier_bas[] = sDevice[0].GatherBAS_raw(snap_sas_id[0], snap_bas_id[0]);
			if(tier_bas!=null){
				// Bytes 18-19 of the base record hold the offset of a status block, and 0 means
				// there is none. For example, with a 200-byte record and offset 120, the block is
				// the last 80 bytes. Inside it, bytes 10-11 locate a sub-record whose first 4
				// bytes are skipped. A migration counts as in progress when run state is 3, status
				// is 0, migcode is 1 and result is below 100, with fields taken through
				// Tool.getBitValue.
				int status_pos=Tool.getInt(tier_bas, 18, 2);
				if(status_pos!=0) {
					status_pos=tier_bas.length - status_pos;
					byte[] status_data=Tool.getByte(tier_bas,Tool.getInt(tier_bas, 18, 2),status_pos);
					status_pos=Tool.getInt(status_data, 10, 2);
					if(status_pos!=0){
						byte[] si_bas_data=Tool.getByte(status_data,status_pos+4,status_data.length-status_pos-4);
						int tidist_runstate=Tool.getBitValue(Tool.getInt(status_data, 4, 1),0,3);
						if(tidist_runstate == 3) {
							int status=Tool.getBitValue(Tool.getInt(si_bas_data,2,4),8,15);
							int migcode=Tool.getBitValue(Tool.getInt(si_bas_data,0,2),5,7);
							int result=Tool.getBitValue(Tool.getInt(si_bas_data,2,4),0,7);
							if( (status == 0) && (migcode == 1) && (result < 100)) {
								log.debug("BAT:"+ Long.toHexString(snap_bat_id[0]).toUpperCase()+" tier migration is in progress");						
								continue;//tier migration is in progress
							}

						}
					}
				}
			}
			
			for(Object _o_bat:batListBak) {
				byte base_bat[] = (byte[]) _o_bat;
				long base_bas_id=Tool.getLong(base_bat, BAT_DATA_BAS_UID, 8);
				long base_sas_id=Tool.getLong(base_bat, BAT_DATA_SAS_UID, 8);
				byte[] bas_data=sDevice[0].getBASData_raw(base_sas_id, base_bas_id);
				// Only a base whose affiliated-media id equals the current BAT id is tuned; slot 1
				// of snap_bas_id is set to it for the call below.
				if(Tool.getLong(bas_data, BAS_DATA_AFFMEDIA_LOW,8)==snap_bat_id[0]) {
					snap_bas_id[1]=base_bas_id;
				}else{
					continue;
				}
				//let do bat tiering
				int rst = makeBATTierMigrate(snapshot_str, batList);
				if(rst!=0){
					log.debug("Schedule "+mySchedule+", VV "+Long.toHexString(snap_bat_id[0]).toUpperCase()
						+" makeSASTierMigrate failed, ret "+rst);
				}
			}
		}
		return 0;
    }
    /**
     * Reads snap_sas_id[0], snap_bas_id[0] and snap_bas_id[1] from the fields. It returns 0 when
     * the pool cannot be read, when a migration is in progress, on success, or after an outer
     * exception, and 1 when any set step failed. Each failure overwrites ret with its own negative
     * code, but only zero versus non-zero decides the result.
     */
    private int makeBATTierMigrate(String snapshot_str, ArrayList batList) throws Exception{
		this.snapshot_str=snapshot_str;

		try{
			byte[] sasData = sDevice[0].getSASData_raw(snap_sas_id[0]);
		}catch(Exception e){
			log.debug("getSASData_raw error:",e);
			return 0;
		}

		//check current migration
		byte tier_bas[] = sDevice[0].GatherBAS_raw(snap_sas_id[0], snap_bas_id[0]);
		if(tier_bas!=null){
			int status_pos=Tool.getInt(tier_bas, 18, 2);
			if(status_pos!=0) {
				status_pos=tier_bas.length - status_pos;
				byte[] status_data=Tool.getByte(tier_bas,Tool.getInt(tier_bas, 18, 2),status_pos);
				status_pos=Tool.getInt(status_data, 10, 2);
				if(status_pos!=0){
					byte[] si_bas_data=Tool.getByte(status_data,status_pos+4,status_data.length-status_pos-4);
					int tidist_runstate=Tool.getBitValue(Tool.getInt(status_data, 4, 1),0,3);
					if(tidist_runstate == 3) {
						int status=Tool.getBitValue(Tool.getInt(si_bas_data,2,4),8,15);
						int migcode=Tool.getBitValue(Tool.getInt(si_bas_data,0,2),5,7);
						int result=Tool.getBitValue(Tool.getInt(si_bas_data,2,4),0,7);
						if( (status == 0) && (migcode == 1) && (result < 100)) {
							log.debug("BAT:"+ Long.toHexString(snap_bat_id[0]).toUpperCase()+" tier migration is in progress");
							return 0;//tier migration is in progress
						}
					}
				}
			}
		}

		try{
			int ret=0;
			Vector optraids = null;
			Vector maxraids = null;
			ArrayList localPriority = new ArrayList();
			ArrayList maxTierRatioList = new ArrayList();
			ArrayList optTierRatioList = new ArrayList();
			ArrayList rev_localPriority = new ArrayList();

			// The optimal-distribution key is made specific to the base by appending its object id
			// string.
			String attriKeyOpt= dataServiceCode.TieringAttribute.VV_OPTIMAL_DISTRIBUTION.TieringAttribute()+"."+Tool.getObjectIdString(snap_bas_id[0],8);
			optraids=sDevice[0].getTierValues_raw(17,
					snap_sas_id[0], snap_bas_id[0],0L, attriKeyOpt);
			String attriKeyMax= dataServiceCode.TieringAttribute.VV_MAX_TIER_SPACE.TieringAttribute();
			maxraids=sDevice[0].getTierValues_raw(17,
					snap_sas_id[0], snap_bas_id[0],0L, attriKeyMax);
			// DataServiceDatabase holds the tier lists as shared state. The first entries of both
			// fetched vectors load it, and the getters below return lists derived from them, which
			// are copied into new ArrayLists.
			DataServiceDatabase.setOptTierRatioList((ArrayList) optraids.get(0),(ArrayList) maxraids.get(0));
			localPriority=new ArrayList(DataServiceDatabase.getTierLocalPriority(false));
			maxTierRatioList=new ArrayList(DataServiceDatabase.getMaxTierRatioList(false));
			optTierRatioList=new ArrayList(DataServiceDatabase.getOptTierRatioList());
			rev_localPriority=new ArrayList(DataServiceDatabase.getReverseTierLocalPriority());

			log.debug("Set migrate, DataServiceDatabase.getTierLocalPriority() " + localPriority);
			log.debug("Set migrate, DataServiceDatabase.getMaxTierRatioList() " + maxTierRatioList);
			log.debug("Set migrate, DataServiceDatabase.getOptTierRatioList() " + optTierRatioList);

			// Each setting is skipped when its list is empty, so a base with no tier values is
			// left untouched rather than failing.
			if(localPriority.size()!=0)
				if(!sDevice[0].setTierLocalPriority_raw(snap_sas_id[0], snap_bas_id[0], localPriority)) {
					log.debug("BAS "+Long.toHexString(snap_bas_id[0]).toUpperCase()+", setTierLocalPriority_raw failed");
					ret=-1;
				}
			if(maxTierRatioList.size()!=0)
				if( !sDevice[0].setTierMaximumOccupiedSpace_raw(snap_sas_id[0], snap_bas_id[0], maxTierRatioList) ) {
					log.debug("BAS "+Long.toHexString(snap_bas_id[0]).toUpperCase()+", setTierMaximumOccupiedSpace failed");
					ret=-2;
				}
			if(optraids.size()!=0)
				if( !sDevice[0].setTierOptimalDistributionForMigrate_raw(snap_sas_id[0], snap_bas_id[0], optTierRatioList) ) {
					log.debug("BAS "+Long.toHexString(snap_bas_id[0]).toUpperCase()+", setTierOptimalDistributionForMigrate_raw failed");
					ret=-3;
				}
			// The second base receives the reverse priority order and the same maximum space as
			// the first base.
			if(rev_localPriority.size()!=0)
				if(!sDevice[0].setTierLocalPriority_raw(snap_sas_id[0], snap_bas_id[1], rev_localPriority)) {
					log.debug("BASForSI "+Long.toHexString(snap_bas_id[1]).toUpperCase()+", setTierLocalPriority_raw failed");
					ret=-4;
				}
			if(maxTierRatioList.size()!=0)
				if(!sDevice[0].setTierMaximumOccupiedSpace_raw(snap_sas_id[0], snap_bas_id[1], maxTierRatioList) ) {
					log.debug("BASForSI "+Long.toHexString(snap_bas_id[1]).toUpperCase()+", setTierMaximumOccupiedSpace failed");
					ret=-7;
				}

			// The VVForSC attribute of the base holds a hex BAT id. The first BAT in the list with
			// that id has its own base set to the same priority and space. A lookup error records
			// -8 and does not stop the remote check below.
			try{// check ASDS parameter
				log.debug("basForVV "+Long.toHexString(snap_bas_id[0]).toUpperCase());
				String str=sDevice[0].getObjectAttri_raw(17,
						snap_sas_id[0], snap_bas_id[0], 0L,dataServiceCode.EonstorDSAttribute.VVForSC.getAttributeKey());
				log.debug("batForSC "+str);
				if(!str.equals("") && batList!=null){
					for(Object _o:batList){ //find bat_id
						byte batData[]=(byte[])_o;
						if(Long.parseLong(str, 16)==Tool.getLong(batData, BAT_DATA_BAT_UID, 8)){
							long bas_sc_id=Tool.getLong(batData, BAT_DATA_BAS_UID, 8);
							log.debug("basForSC "+Long.toHexString(bas_sc_id).toUpperCase());
							if(localPriority.size()!=0)
								if(!sDevice[0].setTierLocalPriority_raw(snap_sas_id[0], bas_sc_id, localPriority)) {
									ret=-5;
									log.debug("basForSC "+Long.toHexString(bas_sc_id).toUpperCase()+", setTierLocalPriority_raw failed");
								}
							if(maxTierRatioList.size()!=0)
								if(!sDevice[0].setTierMaximumOccupiedSpace_raw(snap_sas_id[0], bas_sc_id, maxTierRatioList) ) {
									ret=-6;
									log.debug("basForSC "+Long.toHexString(bas_sc_id).toUpperCase()+", setTierMaximumOccupiedSpace failed");
								}
							break;
						}
					}
				}
			}catch(Exception e){
				ret=-8;
				log.debug("get basForSC exception ",e);
			}
			// Any BAT whose SrcBASForVV attribute, parsed as hex, equals the tuned base has its
			// base given the same settings; the scan stops at the first match. Errors record -9,
			// -10 or -12.
			try{//check remote bat
				if(batList!=null){
					for(Object _o:batList){
						byte batData[]=(byte[])_o;
						String str=sDevice[0].getObjectAttri_raw(18,
								Tool.getLong(batData, BAT_DATA_SAS_UID, 8), Tool.getLong(batData, BAT_DATA_BAS_UID, 8),
								Tool.getLong(batData, BAT_DATA_BAT_UID, 8),dataServiceCode.EonstorDSAttribute.SrcBASForVV.getAttributeKey());
						if(!str.equals("") && Long.parseLong(str, 16)==snap_bas_id[0]){
							long bas_rsc_id=Tool.getLong(batData, BAT_DATA_BAS_UID, 8);
							log.debug("remoteBasForSC "+Long.toHexString(bas_rsc_id).toUpperCase());
							if(localPriority.size()!=0)
								if(!sDevice[0].setTierLocalPriority_raw(snap_sas_id[0], bas_rsc_id, localPriority)) {
									ret=-9;
									log.debug("remoteBasForSC "+Long.toHexString(bas_rsc_id).toUpperCase()+", setTierLocalPriority_raw failed");
								}
							if(maxTierRatioList.size()!=0)
								if(!sDevice[0].setTierMaximumOccupiedSpace_raw(snap_sas_id[0], bas_rsc_id, maxTierRatioList) ) {
									ret=-10;
									log.debug("remoteBasForSC "+Long.toHexString(bas_rsc_id).toUpperCase()+", setTierMaximumOccupiedSpace failed");
								}
							break;
						}
					}
				}
			}catch(Exception e){
				ret=-12;
				log.debug("get rbasForSC exception ",e);
			}
			if(ret!=0) {
				log.debug("makeBATTierMigrate set bas tiered migrate failed "+Long.toHexString(snap_bas_id[0]).toUpperCase());
				return 1;
			}else
				log.debug("makeBATTierMigrate set bas tiered migrate "+
						Long.toHexString(snap_bas_id[0]).toUpperCase());
		}catch(Exception e){
			log.debug("makeBATTierMigrate set bas tiered migrate Exception",e);
		}
		return 0;
	}
    /**
     * Logs into the local agent, creates a VSS snapshot of the volume named by the second '_'
     * token of snapshot_str, and rewrites the path onto the exposed volume. For example, "C:\data"
     * with exposeName "E:..." becomes "E:\data{0,1,C}". The agent stays open so that close() can
     * delete the snapshot.
     */
    public String makeSnapshot_VSS(String backup_path) throws 
    AgentException, EIException, IOException,SnapshotException{
		agent=new Agent("localhost", 58632,(byte)4,false);
		agent.setIOTimeout(4);
		agent.login();
		String vol_name=snapshot_str.split("_")[1];
		snapVss=new SnapshotCmd(agent).vssCreateSnap(vol_name, null);
		snapshot_time=snapVss.getCreateTimeStamp();
		log.debug("new snapshot vol:"+snapVss.exposeName);
		char firstVol=snapVss.exposeName.charAt(0);
		new_backup_path=firstVol+backup_path.substring(1)+"{0,1,"+(backup_path.substring(0,1))+"}";
		log.debug("new backup path:"+new_backup_path);
		return new_backup_path;
    }
    public String makeSnapshot_EI(String backup_path) throws 
		    AgentException, EIException, IOException,DBFlushException,SnapshotException{
		return new_backup_path;
    }
    /**
     * Requires makeSnapshot2 to have filled the arrays. For each position it finds the host
     * volume, prunes old images, enforces image limits and makes sure an empty BAT is ready. It
     * then locks every volume, activates each base, and unlocks in finally. Finally it labels the
     * new BATs and records them as tasks. If another host owns a disk, the method returns quietly
     * without taking a snapshot.
     */
    public  void makeSnapshot_EI2() throws 
    AgentException, EIException, IOException,SnapshotException,DBFlushException{
	 
		boolean retry=false;
	 
		String[] vol_name=snapshot_str.split("_");
		// Fetched once for all positions. Entry GlobalAttribute[0] switches purge-id handling and
		// entry GlobalAttribute[1] is the image limit checked below.
		HashMap hm=sDevice[0].dataManager.getEIObjectsInMap(24);
	 
		// Opens the snap field; this method does not close it, so closeSnapCmd must be called
		// afterwards.
		snap=initSnapCmd();
		SnapVol[] snap_vol_array=new SnapVol[snap_bas_id.length];
		int[] bas_ld_id_array=new int[snap_bas_id.length];
		int[] bas_ld_tag_array=new int[snap_bas_id.length];
		int[] prune_id_array=new int[snap_bas_id.length];
		for(int i=0;i<snap_bas_id.length;i++){	 
			Device dev=getSetSourceDevice(sDevice[i],schedules[i]);
			// The base record is read with pool id 0L, and the real pool id is taken from the
			// record itself.
			byte[] bas_data=dev.getBASData_raw(0L, snap_bas_id[i]);
			snap_sas_id[i]=Tool.getLong(bas_data, BAS_DATA_SAS_UID, 8);
			bas_ld_id_array[i]=Tool.getInt(bas_data, BAS_DATA_AFFMEDIA_LOW, 4);
			bas_ld_tag_array[i]=Tool.getInt(bas_data, BAS_DATA_AFFMEDIA_HIGH, 4);
			log.debug("bas_ld_id:"+Integer.toHexString(bas_ld_id_array[i])+" bas_ld_tag:"+bas_ld_tag_array[i]);
			for(SnapVol disk : snap.getVols2()){
				log.debug("snap.getVols() disk.getLdLvId:"+Integer.toHexString(disk.getLdLvId())+" disk.getPartTag:"+disk.getPartTag());
				// A host volume matches on both LD id and partition tag. When none matches, the
				// slot stays null and the lock and unlock loops skip that position.
				if(disk.getLdLvId()==bas_ld_id_array[i] && disk.getPartTag()==bas_ld_tag_array[i]){
			      	snap_vol_array[i]=disk;
			      	break;
			    }
			}
			// This returns rather than throws, ending the whole job; earlier positions keep
			// whatever pruning or BAT creation they already did.
			if(snap_vol_array[i]!=null && !isDiskOwner(snap,snap_vol_array[i].getPhysicalDiskNum())) {
				log.debug("Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" ignore for no disk:"+snap_vol_array[i].getPhysicalDiskNum()+" Owner");
				return;
			}
		  
			// When purge handling is on (value 2) and the base has no purge id, a prune-only
			// backup schedule is installed and the id is read again. A purge id that is still
			// negative throws.
			if(Integer.parseInt(hm.get(dataServiceCode.GlobalAttribute[0]).toString()) == 2) {
				prune_id_array[i]= dev.getBASPurgeID_raw(snap_sas_id[i], snap_bas_id[i]);
				if(prune_id_array[i]<0) {
					BackupSchedule sche=BackupSchedule.createEmpty();
					sche.setPruneOnly(4233600,0);
					dev.setBackupSchedule_raw(snap_sas_id[i], snap_bas_id[i], sche);
				}
			  
				prune_id_array[i]= dev.getBASPurgeID_raw(snap_sas_id[i], snap_bas_id[i]);
				if(prune_id_array[i]<0) {
					log.debug("Can't get purge_id for BAS:0x"+Long.toHexString(snap_bas_id[i]));
					throw new SnapshotException("Can't get purge_id for BAS:0x"+Long.toHexString(snap_bas_id[i]));
				}
			}
			// Tasks are the BATs whose group label (flag true) equals the group id in hex. For
			// example, group 255 matches label "ff". BATs whose labels cannot be read are logged
			// and left out.
			belongBATs[i]=dev.GatherBATs_raw(snap_sas_id[i],snap_bas_id[i]);
			ArrayList tmpTasks=new ArrayList();
			for (Iterator iter = belongBATs[i].iterator();iter.hasNext();){
				byte[] batdata=(byte[])iter.next();
				long batid=Tool.getLong(batdata,BAT_DATA_BAT_UID,8);
				try{
					String task_bu_label=dev.getBATLabel_raw(snap_sas_id[i],snap_bas_id[i],batid,true);
					if(task_bu_label.equals(Long.toHexString(schedules[0].group))){
						tmpTasks.add(batid+"");
					}
				}catch(Exception e){
					log.debug("getBATLabel_raw error On BAT:"+Long.toHexString(batid),e);
				}
			}
			schedules[i].tasks.clear();
			schedules[i].tasks.addAll(tmpTasks);
			// Set when anything was pruned, so that the BAT list and tasks are gathered again
			// before the image counts are checked.
			boolean go_create=false;
			try{
				ArrayList prune_bat_datas=new ArrayList();
				// Prune schedules with status 4 are skipped. Rule type 3 prunes by count, rule
				// type 4 prunes by age, and both work on a shared copy of the task list.
				ArrayList prune_schedules=server.scheduleThread.getPruneSchedules(this.schedules[0].group);
				ArrayList tmpTasks2=new ArrayList(this.schedules[i].tasks);
				for(Iterator siter=prune_schedules.iterator();siter.hasNext();){
					Schedule s=(Schedule) siter.next();
					if(s.status==4)
						continue;
					for(Object r0:s.rules){
						Rule r=(Rule)r0;
						if(r.type==3){
							// prune by count
							int prune_c=tmpTasks2.size()-r.every_time;
							log.debug("Schedule Name:"+((Rule)(this.schedules[0].rules.get(0))).name+" Snapshot Set:0x"+Long.toHexString(snap_bas_id[i])+
									" prune_sches tasks:"+tmpTasks2+", tmpTasks.size():"+tmpTasks2.size()+", rule.every_time:"+r.every_time+
									",prune_c:"+prune_c);
							for(int c=0;c<=prune_c;c++){
								long batid=Long.parseLong(tmpTasks2.remove(0).toString());
								try{
									byte[] batData=dev.getBATData_raw(snap_sas_id[i],snap_bas_id[i],batid); 
									prune_bat_datas.add(batData);
								}catch(Exception e){
									log.debug("Schedule Name:"+((Rule)(this.schedules[0].rules.get(0))).name+" Snapshot Set:0x"+Long.toHexString(snap_bas_id[i])+
											", failed getBATData_raw:"+Long.toHexString(batid),e);
								}
							}
						}else if(r.type==4){
							// prune by age
							int now_systemtime=0;
							try{
								// Device time is rebased by Device.BASETIME so that it can be
								// compared with BAT activation times. If getTime fails, now stays
								// 0, every activated BAT gets a negative age, and a positive
								// every_time prunes nothing.
								now_systemtime=(int)(((Long)(dev.getTime().get(0))).intValue()-Device.BASETIME);
							}catch(Exception e){
								log.debug("device.getTime()failed");
							}
							for(Iterator titer=tmpTasks2.iterator();titer.hasNext();){
								Object task=titer.next();
								long batid=Long.parseLong(task.toString());
								byte[] batData=null;
								try{
									batData=dev.getBATData_raw(snap_sas_id[i],snap_bas_id[i],batid);
								}catch(Exception e){
									log.debug("Schedule Name:"+((Rule)(this.schedules[0].rules.get(0))).name+" Snapshot Set:0x"+Long.toHexString(snap_bas_id[i])+
											", failed getBATData_raw:"+Long.toHexString(batid),e);
								}
								// An unreadable BAT is dropped from the candidates instead of
								// being pruned.
								if(batData==null){
									titer.remove();
									continue;
								}
								int now_age=now_systemtime-Tool.getInt(batData, BAT_DATA_ACTTIME, 4);
								if(now_age>=r.every_time){
									prune_bat_datas.add(batData);
									titer.remove();
								}
							}
						}
					}
				}  
				log.debug("Schedule Name:"+((Rule)(this.schedules[0].rules.get(0))).name+" Snapshot Set:0x"+
						Long.toHexString(snap_bas_id[i])+", prune_bat_datas:"+prune_bat_datas.size());
				// snapshot_prune deletes the selected BATs and, when createNewBAT is set, creates
				// a replacement empty BAT.
				if(prune_bat_datas.size()>0){
					go_create=true;
					snapshot_prune(prune_bat_datas, i);
				}
			}catch(Exception e){
				try{
					long eventId = server.evtMgr.issueEvent(3,
					"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" SS ID:"+Long.toHexString(snap_bas_id[i])+" Prune Exception:"+e.getMessage()
							);
					server.issueNewEvent(eventId);
				}catch(Exception e1){}
				log.debug("My Schedule Prune Exception:"+schedules[0],e);
			}
			if(go_create){
				belongBATs[i]=dev.GatherBATs_raw(snap_sas_id[i],snap_bas_id[i]);
				ArrayList newTasks=new ArrayList();
				for (Iterator iter = belongBATs[i].iterator();iter.hasNext();){
					byte[] batdata=(byte[])iter.next();
					long batid=Tool.getLong(batdata,BAT_DATA_BAT_UID,8);
					try{
						String task_bu_label=dev.getBATLabel_raw(snap_sas_id[i],snap_bas_id[i],batid,true);
						if(task_bu_label.equals(Long.toHexString(schedules[0].group))){
							newTasks.add(batid+"");
						}
					}catch(Exception e){
						log.debug("getBATLabel_raw error On BAT:"+Long.toHexString(batid),e);
					}
				}
				schedules[i].tasks.clear();
				schedules[i].tasks.addAll(newTasks);
			}
		  
			// The returned pair is {total BATs, activated BATs} for this position.
			int[] number_bat=BASHasBATACount_raw(i);
			// Too many activated images aborts the whole job before any lock is taken.
			if(number_bat[1]>=Integer.parseInt(hm.get(dataServiceCode.GlobalAttribute[1]).toString())){
				log.debug("BAS:0x"+Long.toHexString(snap_bas_id[i])+" has reached MAX Actived Snapshot images:"+number_bat[1]);
				createNewBAT[i]=false;
				try{
					long eventId = server.evtMgr.issueEvent(3,
					"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" SS ID:"+Long.toHexString(snap_bas_id[i])+" has reached MAX Actived Snapshot images:"+number_bat[1]
							);
					server.issueNewEvent(eventId);
				}catch(Exception e){}
				throw new SnapshotException("Snapshot Set:0x"+Long.toHexString(snap_bas_id[i])+" has reached MAX Actived Snapshot images:"+number_bat[1]);
			}
			// Reaching the limit in total count only forbids creating BATs; the snapshot can still
			// use an existing empty one.
			if(number_bat[0]>=Integer.parseInt(hm.get(dataServiceCode.GlobalAttribute[1]).toString())){
				log.debug("BAS:0x"+Long.toHexString(snap_bas_id[i])+" has reached MAX Snapshot images:"+number_bat[1]);
				createNewBAT[i]=false;
			}
			// Because of short-circuit evaluation, BASHasEmptyBAT_raw runs only when there are at
			// least as many unactivated BATs as schedules sharing this base. For example, total 4,
			// activated 3 and two schedules give 1 < 2, so a BAT is created. If an empty BAT
			// exists, it stays in snap_bat_id[i] and the branch is skipped.
			if( (number_bat[0]-number_bat[1])<server.scheduleThread.getScheduleCountByBASID(snap_bas_id[i]) 
					|| (snap_bat_id[i]=BASHasEmptyBAT_raw(i))==0L){
				if(!createNewBAT[i]){
					try{
						long eventId = server.evtMgr.issueEvent(3,
						"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" SS ID:"+Long.toHexString(snap_bas_id[i])+" has reached MAX Snapshot images:"+number_bat[0]
								);
						server.issueNewEvent(eventId);
					}catch(Exception e){}
					throw new SnapshotException("Snapshot Set:0x"+Long.toHexString(snap_bas_id[i])+" has reached MAX Snapshot images:"+number_bat[0]);
				}else{
					// retry while the device reports busy
					while(true){
						try{
							snap_bat_id[i]=Tool.getLong( dev.createAndGetBAT_raw(snap_bas_id[i],0L), BAT_DATA_BAT_UID, 8);
						}catch(EIException e){
							if(e.status==1){
								try{
									Thread.currentThread().sleep(3500);
								}catch(java.lang.InterruptedException ie){}
								continue;
							}
							throw e;
						}
						break;
					}
					log.debug("create new batid:"+Long.toHexString(snap_bat_id[i]));
				}
			}
		}

		byte[][] bat_lock_array=new byte[snap_bas_id.length][];
		// The schedule thread's volume lock covers every LD id and tag pair across host locking,
		// activation and unlocking, and the inner finally releases it.
		server.scheduleThread.lockLockVol(bas_ld_id_array, bas_ld_tag_array, this, ((Rule)(schedules[0].rules.get(0))).name);
		try{
				for(int i=0;i<snap_bas_id.length;i++){
				Device dev=getSetSourceDevice(sDevice[i],schedules[i]);
				if(snap_vol_array[i]!=null){
					do{
						retry=false;
						try{
							log.debug("INlockHostLunByBAS basid:"+Long.toHexString(snap_bas_id[i]));
							// Status 65532 sleeps 5 seconds and sets retry, so the continue
							// re-tests the do-while and locks again. Other mapped statuses and DB
							// flush errors raise an event and leave the handle null, and
							// activation still proceeds.
							bat_lock_array[i]=snap.lockHostLunByDisk(bas_ld_id_array[i],bas_ld_tag_array[i], snap_vol_array[i].getPhysicalDiskNum(), 1);
							log.debug("OUTlockHostLunByBAS basid:"+Long.toHexString(snap_bas_id[i]));
						}catch(SnapshotException e){
							String buf=null;
							if((e.status&0xFFFF)==65534){
								buf=" Lock Failed";
							}else if((e.status&0xFFFF)==65533){
								buf=" Flush Failed";
							}else if((e.status&0xFFFF)==65531){
								buf=" Flush Timeout";
							}else if((e.status&0xFFFF)==65532){
								try{
									log.debug("lockHostLunByBAS wait and retry...");
									Thread.currentThread().sleep(5000);
									retry=true;
									continue;
								}catch(Exception ex){}
							}
							if(buf!=null){
								log.debug("Snapshot Set:0x"+Long.toHexString(snap_bas_id[i])+buf);
								try{
									long eventId = server.evtMgr.issueEvent(3,
									"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" SS ID:"+Long.toHexString(snap_bas_id[0])+buf
											);
									server.issueNewEvent(eventId);
								}catch(Exception e1){}
							}
						}catch(DBFlushException e){
							String buf=" DB Lock Error for "+e.getErrorStr();
							log.debug("Snapshot Set:0x"+Long.toHexString(snap_bas_id[i])+buf);
							try{
								long eventId = server.evtMgr.issueEvent(3,
								"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" SS ID:"+Long.toHexString(snap_bas_id[0])+buf
										);
								server.issueNewEvent(eventId);
							}catch(Exception e1){}
						}	  	
						break;
					}while(retry);
					if(bat_lock_array[i]==null){
						log.debug("lock basid:"+Long.toHexString(snap_bas_id[i])+" failed on vol not init");
					}else{
						log.debug("lock basid:"+Long.toHexString(snap_bas_id[i])+" handles:"+bat_lock_array.length);
					}
				}  
			}
			for(int i=0;i<snap_bas_id.length;i++){
				Device dev=getSetSourceDevice(sDevice[i],schedules[i]);
				log.debug("INactive batid");
				// setBASActive returns the id of the activated BAT, which replaces the empty one
				// chosen above. The prune id is 0 when purge handling is off, because the array
				// defaults to 0.
				snap_bat_id[i]=dev.setBASActive(snap_sas_id[i],snap_bas_id[i],0L,prune_id_array[i]);
				log.debug("OUTactive batid:"+Long.toHexString(snap_bat_id[i]));
				try{
					long eventId = server.evtMgr.issueEvent(1,
					"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" SS ID:"+Long.toHexString(snap_bas_id[i])+" Take SI ID:"+Long.toHexString(snap_bat_id[i])
							);
					server.issueNewEvent(eventId);
				}catch(Exception e){log.debug("",e);}
			}
			}finally{
				try{
					for(int i=0;i<snap_bas_id.length;i++){
						Device dev=getSetSourceDevice(sDevice[i], schedules[i]);
						if(snap_vol_array[i]!=null){
							try{
								log.debug("INUnlockHostLunByBAS basid:"+Long.toHexString(snap_bas_id[i]));
								snap.unLockHostLunByDisk(bas_ld_id_array[i],bas_ld_tag_array[i],snap_vol_array[i].getPhysicalDiskNum(), 
										(bat_lock_array[i]==null?new byte[4]:bat_lock_array[i]) );
								log.debug("OUTUnlockHostLunByBAS basid:"+Long.toHexString(snap_bas_id[i]));
							}catch(SnapshotException e){
								String buf=null;
								if((e.status&0xFFFF)==65531){
									buf=" UnLock Flush Timeout";
								}
								if(buf!=null){
									log.debug("Snapshot Set:0x"+Long.toHexString(snap_bas_id[i])+buf);
									try{
										long eventId = server.evtMgr.issueEvent(3,
										"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" SS ID:"+Long.toHexString(snap_bas_id[0])+buf
												);
										server.issueNewEvent(eventId);
									}catch(Exception e1){}
								}
							}catch(DBFlushException e){
								String buf=" DB UnLock Error for "+e.getErrorStr();
								log.debug("Snapshot Set:0x"+Long.toHexString(snap_bas_id[i])+buf);
								try{
									long eventId = server.evtMgr.issueEvent(3,
									"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" SS ID:"+Long.toHexString(snap_bas_id[0])+buf
											);
									server.issueNewEvent(eventId);
								}catch(Exception e1){}
							}
						}
					}
				}finally{
					// Runs even if an unlock throws, so the schedule thread's lock is released.
					server.scheduleThread.unLockLockVol(bas_ld_id_array, bas_ld_tag_array, this, ((Rule)(schedules[0].rules.get(0))).name);
				}
			}
	 
		snapshot_time=(new Date()).getTime();
	 
		for(int i=0;i<snap_bas_id.length;i++){
			Device dev=getSetSourceDevice(sDevice[i],schedules[i]);
			// The group label in hex lets the next run recognise this BAT as a task; the second
			// label carries the first rule's name. Appending to belongBATs and tasks keeps the
			// in-memory state in step with the device.
			dev.setBATLabel_raw(snap_sas_id[i],snap_bas_id[i],snap_bat_id[i],true,Long.toHexString(schedules[0].group));
			dev.setBATLabel_raw(snap_sas_id[i],snap_bas_id[i],snap_bat_id[i],false,((Rule)(schedules[0].rules.get(0))).name);
			snap_bat_data[i]=dev.getBATData_raw(snap_sas_id[i],snap_bas_id[i],snap_bat_id[i]);
			belongBATs[i].add(snap_bat_data[i]);
			schedules[i].tasks.add(snap_bat_id[i]+"");
		}
	}
   
    /**
     * Replaces the snap field without closing any previous command, and returns the new one.
     */
    public SnapshotCmd initSnapCmd() throws IOException,AgentException{
    	Agent agent=new Agent("localhost", 58632,(byte)8,false,null,true);
		agent.login();
		snap=new SnapshotCmd(agent);
		return snap;
    }
    public void closeSnapCmd(){
    	if(snap!=null){
    		snap.close();
    	}
    }
    /**
     * The buffer is 24 bytes larger than the body to hold a header. The id check reads offset
     * 24+24, so a 96-byte body uses a 120-byte buffer with the SMP id at bytes 48-55. On a
     * mismatch it throws and smp_data is left unchanged.
     */
    private void updateSMPData(Device dev,long sms_id, long smp_id, byte[] smp_data) throws
    AgentException,SnapshotException,EIException {
		byte[] data=new byte[24+smp_data.length];
		dev.getSMPData(0L, sms_id, smp_id, data);
		if(Tool.getLong(data, 24+SMP_DATA_SMP_UID, 8)!=smp_id){
			log.debug("updateSMPData smp id:0x"+Long.toHexString(smp_id)+" parameter id error:0x"+Long.toHexString(Tool.getLong(data, 24+SMP_DATA_SMP_UID, 8)) );
			throw new SnapshotException("SMP ID:0x"+Long.toHexString(smp_id)+" Get Parameter Error!");
		}
		System.arraycopy(data, 24, smp_data, 0, smp_data.length);
    }
    
    /**
     * Refreshes each pair's SMP record and reads the destination SMS id from it. The SMS record
     * gives the LD id at offset 52 and the tag at 56. If this host does not own a matched disk,
     * the method returns without acting. It dispatches on exact equality with schedule 0's
     * bu_type, unlike the substring tests in makeMirror.
     */
    public void makeMirror_EI() throws 
	    AgentException, EIException, IOException,DBFlushException,SnapshotException{
	
			String[] vol_name=snapshot_str.split("_");
			snap=initSnapCmd();
			SnapVol[] snap_vol_array=new SnapVol[schedules.length];
			int[] smp_sms_ld_id_array=new int[schedules.length];
			int[] smp_sms_ld_tag_array=new int[schedules.length];
			int[] smp_state=new int[schedules.length];
			for(int i=0;i<schedules.length;i++){
				Device dev=getSetSourceDevice(sDevice[i],schedules[i]);
				updateSMPData(dev,mirror_src_sms_id[i], mirror_smp_id[i], mirror_smp_data[i]);
				mirror_dst_sms_id[i]=Tool.getLong(mirror_smp_data[i], SMP_DATA_DSTSMS_UID, 8);
				byte[] sms_data=new byte[152];
				dev.getSMSData(0L,mirror_src_sms_id[i],sms_data);
				smp_sms_ld_id_array[i]=Tool.getInt(sms_data, 52, 4);
				smp_sms_ld_tag_array[i]=Tool.getInt(sms_data, 56, 4);
				log.debug("source sms_ld_id:0x"+Integer.toHexString(smp_sms_ld_id_array[i])+" sms_ld_tag:"+smp_sms_ld_tag_array[i]);
				for(SnapVol disk : snap.getVols2()){
					log.debug("snap.getVols() disk.getLdLvId:"+Integer.toHexString(disk.getLdLvId())+" disk.getPartTag:"+disk.getPartTag());
					if(disk.getLdLvId()==smp_sms_ld_id_array[i] && disk.getPartTag()==smp_sms_ld_tag_array[i]){
						snap_vol_array[i]=disk;
						break;
					}
				}
				
				if(snap_vol_array[i]!=null && !isDiskOwner(snap,snap_vol_array[i].getPhysicalDiskNum())) {
					log.debug("Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+
							"ignore for not disk:"+snap_vol_array[i].getPhysicalDiskNum()+" Owner");
					return;
				}
				
				// The pair state is read from offset 44 of the refreshed SMP record and checked by
				// each start method.
				smp_state[i]=Tool.getInt(mirror_smp_data[i], 44, 4);
			}
			if(schedules[0].bu_type.equals(ScheduleThread.TYPE_STARTSYNC)){
				startSync(snap,snap_vol_array,smp_state);
			}else if(schedules[0].bu_type.equals(ScheduleThread.TYPE_STARTSPLIT)){
				startSplit(snap, snap_vol_array, smp_state);
			}else if(schedules[0].bu_type.equals(ScheduleThread.TYPE_VOLCOPY)){
				startVolCopy(snap,snap_vol_array);
			}else if(schedules[0].bu_type.equals(ScheduleThread.TYPE_STARTSYNCA)
					|| schedules[0].bu_type.equals(ScheduleThread.TYPE_STARTSYNCASNAP)){
				startAsync(snap,snap_vol_array,smp_state);
			}
			snapshot_time=(new Date()).getTime();
    }
    /**
     * A pair qualifies only when its state is non-zero, bits 0-2 of bytes 34-35 equal 1, and a
     * destination SMS exists. A pair with the right state and mode but no destination is reported
     * as a broken pair; any other failure is reported as Overtime.
     */
    private void startAsync(SnapshotCmd snap, SnapVol[] snap_vol_array,int[] smp_state) throws 
    AgentException, EIException, IOException,DBFlushException,SnapshotException{
		boolean continue_job=true;
		byte[][] bat_lock_array=null;
		for(int i=0;i<schedules.length;i++){
			if(smp_state[i] == 0 || (Tool.getInt(mirror_smp_data[i],34,2)&0x07)!=0x01 || mirror_dst_sms_id[i]==0L) {
				String buf=" Task Abort for invalid config";
				continue_job=false;
				if(smp_state[i]!=0 && (Tool.getInt(mirror_smp_data[i],34,2)&0x07)==0x01){
					if(mirror_dst_sms_id[i]==0L)
						buf=" Task Abort for broken pair";
				}else{
					buf=" Task Abort for Overtime";
				}
				try{
					log.debug("smp async"+buf);
					long eventId = server.evtMgr.issueEvent(7,
							"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" VP ID:"+Long.toHexString(mirror_smp_id[i])+buf
							);
					server.issueNewEvent(eventId);
				}catch(Exception e1){log.debug("",e1);}
			}
		}
		// any pair not ready aborts the whole job
		if(!continue_job) {
			return;
		}
		long[][] src_async_bat_id_raw=new long[schedules.length][];
		long[][] dst_async_bat_id_raw=new long[schedules.length][];
		int[] belongsPrune_id=new int[schedules.length];
		int[] belongsPrune_id2=new int[schedules.length];
		for(int i=0;i<schedules.length;i++){
			Device srcDevice=getSetSourceDevice(sDevice[i],schedules[i]);
			Device dstDevice=rDevice[i]==null?srcDevice:rDevice[i];
			// Both async base ids come from labels on the source device, attribute [11] for the
			// source and [15] for the destination, and are parsed as hex.
			mirror_src_async_bas_id[i]=Long.parseLong(srcDevice.getSMPLabel_raw(Tool.getLong(mirror_smp_data[i], SMP_DATA_SAS_UID, 8),
			    	Tool.getLong(mirror_smp_data[i], SMP_DATA_SMP_UID, 8),Tool.getLong(mirror_smp_data[i], SMP_DATA_SRCSMS_UID, 8),
			    	dataServiceCode.virtualObjAttribute[11]),16);
			mirror_dst_async_bas_id[i]=Long.parseLong(srcDevice.getSMPLabel_raw(Tool.getLong(mirror_smp_data[i], SMP_DATA_SAS_UID, 8),
			    	Tool.getLong(mirror_smp_data[i], SMP_DATA_SMP_UID, 8),Tool.getLong(mirror_smp_data[i], SMP_DATA_SRCSMS_UID, 8),
			    	dataServiceCode.virtualObjAttribute[15]),16);
	
			// With clear_old true, activated BATs on the async bases are deleted and an empty one
			// is kept or created. The result is {pool id, empty BAT id}, and slot 1 is later
			// replaced by the activated id.
			src_async_bat_id_raw[i]=makeAsyncBATReady(srcDevice,mirror_src_async_bas_id[i],null,true);
			dst_async_bat_id_raw[i]=makeAsyncBATReady(dstDevice,mirror_dst_async_bas_id[i],null,true);
	
			// Tasks are rebuilt as "side:batid" strings. Side 0 reads the source device and side 1
			// the destination device. A purge id of -1 is sent as 0.
			if(schedules[0].bu_type.equals(ScheduleThread.TYPE_STARTSYNCASNAP)){
				schedules[i].tasks.clear();
				for(int j=0;j<mirror_createNewBAT[i].length;j++){
					long[] bas_bat=new long[]{0L,0L};
					if(mirror_snap_bas_id[i][j]!=-1L){
						mirror_belongBATs[i][j]=new ArrayList();
						bas_bat=makeAsyncBATReady(j==0?srcDevice:dstDevice,mirror_snap_bas_id[i][j],mirror_belongBATs[i][j],false);
						mirror_snap_sas_id[i][j]=bas_bat[0];
						mirror_snap_bat_id[i][j]=bas_bat[1];
						if(j==0){
							belongsPrune_id[i]=srcDevice.getBASPurgeID_raw(mirror_snap_sas_id[i][j], mirror_snap_bas_id[i][j]);
							if(belongsPrune_id[i]==-1)
								belongsPrune_id[i]=0;
						}else if(j==1){
							belongsPrune_id2[i]=dstDevice.getBASPurgeID_raw(mirror_snap_sas_id[i][j], mirror_snap_bas_id[i][j]);
							if(belongsPrune_id2[i]==-1)
								belongsPrune_id2[i]=0;
						}
						ArrayList belongBATs=mirror_belongBATs[i][j];
						for (Iterator iter = belongBATs.iterator();iter.hasNext();){
							byte[] batdata=(byte[])iter.next();
							long batid=Tool.getLong(batdata,BAT_DATA_BAT_UID,8);
							try{
								String task_bu_label=(j==0?srcDevice:dstDevice).getBATLabel_raw(
										mirror_snap_sas_id[i][j],mirror_snap_bas_id[i][j],batid,true);
								if(task_bu_label.equals(Long.toHexString(schedules[0].group))){
									schedules[i].tasks.add(j+":"+batid);
								}
							}catch(Exception e){
								log.debug("getBATLabel_raw error On BAT:"+Long.toHexString(batid),e);
							}
						}
					}
				}
			}
		}
		try{
			// The locks are taken before any activation so that source, destination and snapshot
			// BATs are all activated under the same host lock.
			bat_lock_array=lock_vol_mirror(snap,snap_vol_array,((Rule)(schedules[0].rules.get(0))).name);
			for(int i=0;i<schedules.length;i++){
				Device srcDevice=getSetSourceDevice(sDevice[i],schedules[i]);
				Device dstDevice=rDevice[i]==null?srcDevice:rDevice[i];
				log.debug("INactive src aync_batid");
				src_async_bat_id_raw[i][1]=srcDevice.setBASActive(src_async_bat_id_raw[i][0], mirror_src_async_bas_id[i], 0L,0);
				log.debug("OUTactive src aync_batid:"+Long.toHexString(src_async_bat_id_raw[i][1]));
				log.debug("INactive dst aync_batid");
				dst_async_bat_id_raw[i][1]=dstDevice.setBASActive(dst_async_bat_id_raw[i][0], mirror_dst_async_bas_id[i], 0L,0);
				log.debug("OUTactive dst aync_batid:"+Long.toHexString(dst_async_bat_id_raw[i][1]));
				if(schedules[0].bu_type.equals(ScheduleThread.TYPE_STARTSYNCASNAP)){
					if(mirror_snap_bas_id[i][0]!=-1L){
						log.debug("INactive src aync_snap_batid");
						mirror_snap_bat_id[i][0]=
							srcDevice.setBASActive(mirror_snap_sas_id[i][0],mirror_snap_bas_id[i][0],0L,belongsPrune_id[i]);
						log.debug("OUTactive src aync_snap_batid:"+Long.toHexString(mirror_snap_bat_id[i][0]));
						// Marking the side lets async_snapshot_close create a replacement empty
						// BAT for it.
						mirror_createNewBAT[i][0]=true;
						try{
							long eventId = server.evtMgr.issueEvent(1,
						"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" SS ID:"+Long.toHexString(mirror_snap_bas_id[i][0])+
									" Take SI ID:"+Long.toHexString(mirror_snap_bat_id[i][0])
									);
							server.issueNewEvent(eventId);
						}catch(Exception e){log.debug("",e);}
					}
					if(mirror_snap_bas_id[i][1]!=-1L){
						log.debug("INactive dst aync_snap_batid");
						mirror_snap_bat_id[i][1]=
							dstDevice.setBASActive(mirror_snap_sas_id[i][1],mirror_snap_bas_id[i][1],0L,belongsPrune_id2[i]);
						log.debug("OUTactive dst aync_snap_batid:"+Long.toHexString(mirror_snap_bat_id[i][1]));
						mirror_createNewBAT[i][1]=true;
						try{
							long eventId = server.evtMgr.issueEvent(1,
						"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" SS ID:"+Long.toHexString(mirror_snap_bas_id[i][1])+
									" Take SI ID:"+Long.toHexString(mirror_snap_bat_id[i][1])
									);
							server.issueNewEvent(eventId);
						}catch(Exception e){log.debug("",e);}
					}
				}
				// The existing SMP is switched to async with the new source BAT. The sync command
				// then goes to the source agent and, when a remote device exists, to the remote
				// agent as well.
				srcDevice.asyncExistingSMP(0L, mirror_src_sms_id[i], mirror_smp_id[i], src_async_bat_id_raw[i][1]);
				srcDevice.getAgent().syncSMP(0x00, mirror_smp_id[i],
						mirror_src_async_bas_id[i],src_async_bat_id_raw[i][1], mirror_dst_async_bas_id[i], 
						dst_async_bat_id_raw[i][1], srcDevice.uid);
				if(rDevice[i]!=null)
					rDevice[i].getAgent().syncSMP(0x00, mirror_smp_id[i],
						mirror_src_async_bas_id[i],src_async_bat_id_raw[i][1], mirror_dst_async_bas_id[i], 
						dst_async_bat_id_raw[i][1], rDevice[i].uid);
				
				try{
					long eventId = server.evtMgr.issueEvent(9,
					"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" VP ID:"+Long.toHexString(mirror_smp_id[i])+" VS ID:"+Long.toHexString(mirror_src_sms_id[i])+
							" Start Async"
							);
					server.issueNewEvent(eventId);
				}catch(Exception e){log.debug("",e);}
			}
		}finally{
			unLock_vol_mirror(snap,snap_vol_array,bat_lock_array,((Rule)(schedules[0].rules.get(0))).name);
		}
		// Labels and task entries are written after unlocking, as in makeSnapshot_EI2, with the
		// side prefix in each task key.
		if(schedules[0].bu_type.equals(ScheduleThread.TYPE_STARTSYNCASNAP)){
			for(int j=0;j<schedules.length;j++){
				Device srcDevice=getSetSourceDevice(sDevice[j],schedules[j]);
				Device dstDevice=rDevice[j]==null?srcDevice:rDevice[j];
				if(mirror_snap_bas_id[j][0]!=-1L){
					srcDevice.setBATLabel_raw(mirror_snap_sas_id[j][0],mirror_snap_bas_id[j][0],
							mirror_snap_bat_id[j][0],true,Long.toHexString(schedules[0].group));
					srcDevice.setBATLabel_raw(mirror_snap_sas_id[j][0],mirror_snap_bas_id[j][0],
							mirror_snap_bat_id[j][0],false,((Rule)(schedules[0].rules.get(0))).name);
					mirror_snap_bat_data[j][0]=srcDevice.getBATData_raw(mirror_snap_sas_id[j][0],
							mirror_snap_bas_id[j][0],mirror_snap_bat_id[j][0]);
					schedules[j].tasks.add(0+":"+mirror_snap_bat_id[j][0]);
				}
				if(mirror_snap_bas_id[j][1]!=-1L){
					dstDevice.setBATLabel_raw(mirror_snap_sas_id[j][1],mirror_snap_bas_id[j][1],
							mirror_snap_bat_id[j][1],true,Long.toHexString(schedules[0].group));
					dstDevice.setBATLabel_raw(mirror_snap_sas_id[j][1],mirror_snap_bas_id[j][1],
							mirror_snap_bat_id[j][1],false,((Rule)(schedules[0].rules.get(0))).name);
					mirror_snap_bat_data[j][1]=dstDevice.getBATData_raw(mirror_snap_sas_id[j][1],
							mirror_snap_bas_id[j][1],mirror_snap_bat_id[j][1]);
					schedules[j].tasks.add(1+":"+mirror_snap_bat_id[j][1]);
				}
			}
		}
    }
    
    /**
     * Splits every pair that is neither still syncing nor without a destination; those get the
     * abort event of startSync. A THENSYNC companion with every_time above 0 then waits that many
     * seconds and syncs the split pairs again.
     */
    private void startSplit(SnapshotCmd snap, SnapVol[] snap_vol_array,int[] smp_state) throws 
    AgentException, IOException,DBFlushException,SnapshotException,EIException{
			byte[][] bat_lock_array=null;
			boolean[] split_task=new boolean[schedules.length];
			for(int j=0;j<schedules.length;j++){
				// Pairs left out here are also skipped by the later THENSYNC resync.
				split_task[j]=smp_state[j]!=0 && mirror_dst_sms_id[j]!=0L;
				if(!split_task[j]){
					String buf=smp_state[j]==0?" Task Abort for Still Sync":" Task Abort for broken pair";
					try{
						log.debug("smp split"+buf);
						long eventId = server.evtMgr.issueEvent(7,
								"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" VP ID:"+Long.toHexString(mirror_smp_id[j])+buf
								);
						server.issueNewEvent(eventId);
					}catch(Exception e1){log.debug("",e1);}
				}
			}
			try{
				bat_lock_array=lock_vol_mirror(snap,snap_vol_array,((Rule)(schedules[0].rules.get(0))).name);
				for(int j=0;j<schedules.length;j++){
					if(!split_task[j])
						continue;
					getSetSourceDevice(sDevice[j],schedules[j]).splitOffSMP(0L, mirror_src_sms_id[j], mirror_smp_id[j]);
					try{
						long eventId = server.evtMgr.issueEvent(5,
						"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" VP ID:"+Long.toHexString(mirror_smp_id[j])+" VS ID:"+Long.toHexString(mirror_src_sms_id[j])+
								" Split"
								);
						server.issueNewEvent(eventId);
					}catch(Exception e){}
				}
			}finally{
				unLock_vol_mirror(snap,snap_vol_array,bat_lock_array,((Rule)(schedules[0].rules.get(0))).name);
			}
			ArrayList splitThenSchedules=server.scheduleThread.getMirrorThenSchedules(schedules[0].group);
			// Only the first then-schedule is consulted, and the resync happens only when its type
			// is exactly "THENSYNC".
			if(splitThenSchedules.size()==0 || !((Schedule)splitThenSchedules.get(0)).bu_type.equals("THENSYNC"))
				return;
			int period=((Rule)((Schedule)(splitThenSchedules.get(0))).rules.get(0)).every_time;
			if(period<=0)
				return;
			try{
				log.debug("wait to sync after time:"+period);
				// The 1000L literal makes the product long, so large periods do not wrap.
				Thread.currentThread().sleep(period*1000L);
			}catch(Exception e){log.debug("",e);}
			for(int j=0;j<schedules.length;j++){
				if(!split_task[j])
					continue;
				getSetSourceDevice(sDevice[j],schedules[j]).syncExistingSMP(0L, mirror_src_sms_id[j], mirror_smp_id[j]);
				try{
					long eventId = server.evtMgr.issueEvent(4,
					"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" VP ID:"+Long.toHexString(mirror_smp_id[j])+" VS ID:"+Long.toHexString(mirror_src_sms_id[j])+
							" Start Sync"
							);
					server.issueNewEvent(eventId);
				}catch(Exception e){}
			}
    }
    
    /**
     * A pair is not synced when its state is 0 or it has no destination. No pair is synced when
     * the first then-schedule's first rule has every_time 0, because that case uses the combined
     * sync+split call below instead.
     */
    private void startSync(SnapshotCmd snap, SnapVol[] snap_vol_array,int[] smp_state) throws 
	    AgentException, EIException, IOException,DBFlushException,SnapshotException{
			byte[][] bat_lock_array=null;
			ArrayList splitThenSchedules=server.scheduleThread.getMirrorThenSchedules(schedules[0].group);
			for(int j=0;j<schedules.length;j++){
				Device dev=getSetSourceDevice(sDevice[j],schedules[j]);
				if(smp_state[j] == 0 || mirror_dst_sms_id[j]==0L ||
						(splitThenSchedules.size()>0 && ((Rule)((Schedule)(splitThenSchedules.get(0))).rules.get(0)).every_time==0) ) {
					String buf=" Task Abort for invalid config";
					if(smp_state[j] == 0){
						buf=" Task Abort for Still Sync";
					}else if(mirror_dst_sms_id[j]==0L){
						buf=" Task Abort for broken pair";
					}
					try{
						log.debug("smp sync"+buf);
						long eventId = server.evtMgr.issueEvent(7,
								"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" VP ID:"+Long.toHexString(mirror_smp_id[j])+buf
								);
						server.issueNewEvent(eventId);
					}catch(Exception e1){log.debug("",e1);}
					continue;
				}
				dev.syncExistingSMP(0L, mirror_src_sms_id[j], mirror_smp_id[j]);
				try{
					long eventId = server.evtMgr.issueEvent(4,
					"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" VP ID:"+Long.toHexString(mirror_smp_id[j])+" VS ID:"+Long.toHexString(mirror_src_sms_id[j])+
							" Start Sync"
							);
					server.issueNewEvent(eventId);
				}catch(Exception e){}
			}
			boolean[] split_task=new boolean[schedules.length];
			// After syncing, a then-schedule decides the split. A positive period sleeps that many
			// seconds. A period of -1 polls every 10 seconds until every pair reports complete; a
			// pair whose refresh throws does not hold the loop. A period of 0 marks pairs with
			// non-zero state for sync+split. Every position is then either sync-split or split off
			// under the host lock, including pairs skipped above.
			if(splitThenSchedules.size()>0){
				int period=((Rule)((Schedule)(splitThenSchedules.get(0))).rules.get(0)).every_time;
				if(period>0){
					try{
						log.debug("wait to split after time:"+period);
						Thread.currentThread().sleep(period*1000);
					}catch(Exception e){log.debug("",e);}
				}else if(period==-1){
					log.debug("wait to split after sync complete");
					boolean is_complete=true;
					do{
						is_complete=true;
						for(int j=0;j<schedules.length;j++){
							Device dev=getSetSourceDevice(sDevice[j],schedules[j]);
							try{
								updateSMPData(dev,mirror_src_sms_id[j], mirror_smp_id[j], mirror_smp_data[j]);
								if(!isSMPSyncComplete(mirror_smp_data[j])){
									is_complete=false;
									break;
								}
							}catch(Exception e){log.debug("",e);}
						}
						if(!is_complete){
							try{
								Thread.currentThread().sleep(10000);
							}catch(Exception e){}
						}
					}while(!is_complete);
				}else if(period==0){
					log.debug("sync with split");
					for(int i=0;i<schedules.length;i++){
						if(smp_state[i] != 0){
							split_task[i]=true;
						}else{
							split_task[i]=false;
						}
					}
				}
				try{
					bat_lock_array=lock_vol_mirror(snap,snap_vol_array,((Rule)(schedules[0].rules.get(0))).name);
					for(int j=0;j<schedules.length;j++){
						Device dev=getSetSourceDevice(sDevice[j],schedules[j]);
						if(split_task[j]){
							dev.startSyncSplitExistingSMP(0L, mirror_src_sms_id[j], mirror_smp_id[j]);
						}else {
							dev.splitOffSMP(0L, mirror_src_sms_id[j], mirror_smp_id[j]);
						}
						try{
							long eventId = server.evtMgr.issueEvent(period==0?6:5,
							"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" VP ID:"+Long.toHexString(mirror_smp_id[j])+" VS ID:"+Long.toHexString(mirror_src_sms_id[j])+
									(period==0?" Sync+Split":" Split")
									);
							server.issueNewEvent(eventId);
						}catch(Exception e){}
					}
				}finally{
					unLock_vol_mirror(snap,snap_vol_array,bat_lock_array,((Rule)(schedules[0].rules.get(0))).name);
				}
			}
    }
    
    /**
     * No pair validation is done: every position starts a copy while the volumes are locked, and
     * the unlock runs in finally.
     */
    private void startVolCopy(SnapshotCmd snap, SnapVol[] snap_vol_array) throws 
	    AgentException, IOException,DBFlushException,SnapshotException,EIException{
			byte[][] bat_lock_array=null;
			try{
				bat_lock_array=lock_vol_mirror(snap,snap_vol_array,((Rule)(schedules[0].rules.get(0))).name);
				for(int j=0;j<schedules.length;j++){
					Device dev=getSetSourceDevice(sDevice[j],schedules[j]);
					dev.startCopySMP(0L, mirror_src_sms_id[j], mirror_smp_id[j]);
					try{
						long eventId = server.evtMgr.issueEvent(8,
						"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" VP ID:"+Long.toHexString(mirror_smp_id[j])+" VS ID:"+Long.toHexString(mirror_src_sms_id[j])+
								" Start Copy"
								);
						server.issueNewEvent(eventId);
					}catch(Exception e){}
				}
			}finally{
				unLock_vol_mirror(snap,snap_vol_array,bat_lock_array,((Rule)(schedules[0].rules.get(0))).name);
			}
    }
	/**
	 * Returns {pool id, empty BAT id}. When several BATs are empty, the last one in the list wins.
	 * The optional list receives every gathered BAT, including any deleted here. If no empty BAT
	 * remains, one is created, retrying every 1.5 seconds while the status is 1.
	 */
	private long[] makeAsyncBATReady(Device dev,long async_bas_id,ArrayList array, boolean clear_old) throws
	IOException,EIException,AgentException {
		long[] ret_bas_bat=new long[]{0L,0L};
		ret_bas_bat[0]=Tool.getLong(dev.getBASData_raw(0L,async_bas_id),
				BAS_DATA_SAS_UID,8);
		ArrayList belongBATs=dev.GatherBATs_raw(ret_bas_bat[0],async_bas_id);
		if(array!=null)
			array.addAll(belongBATs);
		// keep an empty BAT, optionally delete the activated ones
		for (Iterator iter = belongBATs.iterator();iter.hasNext();){
			byte[] batdata=(byte[])iter.next();
			if(Tool.getInt(batdata, BAT_DATA_ACTTIME, 4)==0)
				ret_bas_bat[1]=Tool.getLong(batdata, BAT_DATA_BAT_UID, 8);
			else if(clear_old)
				dev.deleteBAT_raw(batdata);
		}
		if(ret_bas_bat[1]==0L){
			while(true){
				try{
					ret_bas_bat[1]=Tool.getLong( dev.createAndGetBAT_raw(async_bas_id,0L), BAT_DATA_BAT_UID, 8);
				}catch(EIException e){
					if(e.status==1){
						try{
							Thread.currentThread().sleep(1500);
						}catch(java.lang.InterruptedException ie){}
						continue;
					}
					throw e;
				}
				break;
			}
			log.debug("makeAsyncBATReady create new batid:"+Long.toHexString(ret_bas_bat[1]));
		}
		return ret_bas_bat;
	}

	/**
	 * Positions without a host volume contribute a 0/0 pair to the schedule thread lock and are
	 * skipped for host locking. Lock mode 3 is used here, compared with 1 in makeSnapshot_EI2.
	 * Retry and event handling match that method, but events use type 7 and the SMS id. A failed
	 * position leaves a null handle in the returned array.
	 */
	private byte[][] lock_vol_mirror(SnapshotCmd snap, SnapVol[] snap_vol_array,String schedule_name) throws
	AgentException, IOException,DBFlushException,SnapshotException {
		boolean retry;
		byte[][] ret_bat_lock_array=new byte[snap_vol_array.length][];
		int[] bas_ld_id=new int[snap_vol_array.length];
		int[] bas_ld_tag=new int[snap_vol_array.length];
		for(int i=0;i<snap_vol_array.length;i++){
			if(snap_vol_array[i]!=null){
				bas_ld_id[i]=snap_vol_array[i].getLdLvId();
				bas_ld_tag[i]=snap_vol_array[i].getPartTag();
			}else{
				bas_ld_id[i]=0;
				bas_ld_tag[i]=0;
			}
		}
		server.scheduleThread.lockLockVol(bas_ld_id, bas_ld_tag, this, schedule_name);
		for(int i=0;i<snap_vol_array.length;i++){
			Device dev=getSetSourceDevice(sDevice[i],schedules[i]);
			if(snap_vol_array[i]!=null){
				do{
					retry=false;
					try{
						log.debug("INlockHostLunBySrcSMSid:"+Long.toHexString(mirror_src_sms_id[i]));
						ret_bat_lock_array[i]=snap.lockHostLunByDisk(snap_vol_array[i].getLdLvId(),
						snap_vol_array[i].getPartTag(),snap_vol_array[i].getPhysicalDiskNum(), 3);
						log.debug("OUTlockHostLunBySrcSMSid:"+Long.toHexString(mirror_src_sms_id[i]));
					}catch(SnapshotException e){
						String buf=null;
						if((e.status&0xFFFF)==65534){
							buf=" Lock Failed";
						}else if((e.status&0xFFFF)==65533){
							buf=" Flush Failed";
						}else if((e.status&0xFFFF)==65531){
							buf=" Flush Timeout";
						}else if((e.status&0xFFFF)==65532){
							try{
								log.debug("lockHostLunBySMS wait and retry...");
								Thread.currentThread().sleep(5000);
								retry=true;
								continue;
							}catch(Exception ex){}
						}
						if(buf!=null){
							log.debug("Src SMS:0x"+Long.toHexString(mirror_src_sms_id[i])+buf);
							try{
								long eventId = server.evtMgr.issueEvent(7,
								"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" VS ID:"+Long.toHexString(mirror_src_sms_id[i])+buf
										);
								server.issueNewEvent(eventId);
							}catch(Exception e1){}
						}
					}catch(DBFlushException e){
						String buf=" DB Lock Error for "+e.getErrorStr();
						log.debug("Src SMS:0x"+Long.toHexString(mirror_src_sms_id[i])+buf);
						try{
							long eventId = server.evtMgr.issueEvent(7,
							"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" VS ID:"+Long.toHexString(mirror_src_sms_id[i])+buf
									);
							server.issueNewEvent(eventId);
						}catch(Exception e1){}
					}	  	
					break;
				}while(retry);
				if(ret_bat_lock_array[i]==null){
					log.debug("lock smsid:"+Long.toHexString(mirror_src_sms_id[i])+" failed on vol not init");
				}else{
					log.debug("lock smsid:"+Long.toHexString(mirror_src_sms_id[i])+" handles:"+ret_bat_lock_array.length);
				}
			}
		}
		return ret_bat_lock_array;
	}
	/**
	 * Mirrors lock_vol_mirror: each volume is unlocked with its handle, or with a 4-byte zero
	 * placeholder when the lock failed. The schedule thread lock is released in finally even if an
	 * unlock throws.
	 */
	private void unLock_vol_mirror(SnapshotCmd snap, SnapVol[] snap_vol_array,byte[][] bat_lock_array,String schedule_name) throws
	AgentException, IOException {
		int[] bas_ld_id=new int[snap_vol_array.length];
		int[] bas_ld_tag=new int[snap_vol_array.length];
		for(int i=0;i<snap_vol_array.length;i++){
			if(snap_vol_array[i]!=null){
				bas_ld_id[i]=snap_vol_array[i].getLdLvId();
				bas_ld_tag[i]=snap_vol_array[i].getPartTag();
			}else{
				bas_ld_id[i]=0;
				bas_ld_tag[i]=0;
			}
		}
		try{
			for(int i=0;i<snap_vol_array.length;i++){
				if(snap_vol_array[i]!=null){
					try{
						log.debug("INUnLockHostLunBySrcSMSid:"+Long.toHexString(mirror_src_sms_id[i]));
						if(bat_lock_array[i]==null) bat_lock_array[i]=new byte[4];
						snap.unLockHostLunByDisk(snap_vol_array[i].getLdLvId(), snap_vol_array[i].getPartTag(),
						snap_vol_array[i].getPhysicalDiskNum(), bat_lock_array[i]);
						log.debug("OUTUnLockHostLunBySrcSMSid:"+Long.toHexString(mirror_src_sms_id[i]));
					}catch(SnapshotException e){
						String buf=null;
						if((e.status&0xFFFF)==65531){
							buf=" UnLock Flush Timeout";
						}
						if(buf!=null){
							log.debug("Src SMS:0x"+Long.toHexString(mirror_src_sms_id[i])+buf);
							try{
								long eventId = server.evtMgr.issueEvent(7,
								"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" VS ID:"+Long.toHexString(mirror_src_sms_id[i])+buf
										);
								server.issueNewEvent(eventId);
							}catch(Exception e1){}
						}
					}catch(DBFlushException e){
						String buf=" DB UnLock Error for "+e.getErrorStr();
						log.debug("Src SMS:0x"+Long.toHexString(mirror_src_sms_id[i])+buf);
						try{
							long eventId = server.evtMgr.issueEvent(7,
							"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" VS ID:"+Long.toHexString(mirror_src_sms_id[i])+buf
									);
							server.issueNewEvent(eventId);
						}catch(Exception e1){}
					}	  	
				}
			}
		}finally{
			server.scheduleThread.unLockLockVol(bas_ld_id, bas_ld_tag, this, schedule_name);
		}
	}
    
	/**
	 * Deletes each BAT, retrying every 3.5 seconds on status 1; other errors raise a failure event
	 * and move on to the next BAT. A deleted BAT's decimal id is removed from tasks. When
	 * createNewBAT[pos] is true, an empty BAT is then created, and a failure there is reported
	 * rather than thrown.
	 */
	public void snapshot_prune(ArrayList datas,int pos) throws AgentException {
		Device dev=getSetSourceDevice(sDevice[pos],schedules[pos]);
		for (Iterator iter = datas.iterator();iter.hasNext();){
		    byte[] batData=(byte[]) iter.next();
		    log.debug("IN deleteBAT:"+Long.toHexString(Tool.getLong(batData,BAT_DATA_BAT_UID,8)));
		    while(true){
		      try{
		        dev.deleteBAT_raw(batData);
		  	  		schedules[pos].tasks.remove(Tool.getLong(batData,BAT_DATA_BAT_UID,8)+"");
		  	  		try{
			  		long eventId = server.evtMgr.issueEvent(2,
			  			"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" SS ID:"+
 			  			Long.toHexString(snap_bas_id[pos])+" Del SI ID:"+
		  			  	Long.toHexString(Tool.getLong(batData, BAT_DATA_BAT_UID, 8))+" Successful"
		  						);
					server.issueNewEvent(eventId);
		  	  }catch(Exception e){log.debug("",e);}
		      }catch(EIException e){
		    	  if(e.status==1){
		  			  try{
		    			  Thread.currentThread().sleep(3500);
		    		  }catch(java.lang.InterruptedException ie){}
		    		  continue;
		    	  }
		  		  log.debug("",e);
		  	  	  try{
			  		long eventId = server.evtMgr.issueEvent(3,
			  			"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" SS ID:"+
			  			Long.toHexString(snap_bas_id[pos])+" Del SI ID:"+
		  			  	Long.toHexString(Tool.getLong(batData, BAT_DATA_BAT_UID, 8))+" Failed"		  						);
					server.issueNewEvent(eventId);
		  	  	  }catch(Exception e1){log.debug("",e1);}
		      }
		      break;
		    }
		    log.debug("OUT deleteBAT:"+Long.toHexString(Tool.getLong(batData,BAT_DATA_BAT_UID,8)));
		  }
		  if(createNewBAT[pos]){
		      try{
		    	  log.debug("Snapshot Set:0x"+Long.toHexString(snap_bas_id[pos])+" Create new BAT");
		    	  byte[] data=null;
		    	  while(true){
		    		  try{
						  data=dev.createAndGetBAT_raw(snap_bas_id[pos],0L);
					  }catch(EIException e){
						  if(e.status==1){
							  try{
								  Thread.currentThread().sleep(3500);
							  }catch(java.lang.InterruptedException ie){}
							  continue;
						  }
						  throw e;
					  }
					  break;
				  }
		          log.debug("New empty BATid:"+Long.toHexString(Tool.getLong(data, BAT_DATA_BAT_UID, 8)));
		      }catch(Exception e){
		    	log.debug("",e);
				try{
		  		long eventId = server.evtMgr.issueEvent(3,
		  			"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" SS ID:"+
		  			Long.toHexString(snap_bas_id[pos])+" Create Snapshot Failed"
		  						);
					server.issueNewEvent(eventId);
		  	  }catch(Exception e1){log.debug("",e1);}
		      }
		  }
	}
    /**
     * Same as snapshot_prune, but for one mirror side. Task keys use the "side:batid" form, and
     * the caller supplies the device for that side. A replacement BAT is created only when the
     * side's base id is not -1 and startAsync marked the side.
     */
    public void async_snapshot_close(ArrayList datas,int side,int pos,Device dev) throws AgentException {
		for (Iterator iter = datas.iterator();iter.hasNext();){
		    byte[] batData=(byte[]) iter.next();
		    log.debug("IN deleteBAT:"+Long.toHexString(Tool.getLong(batData,BAT_DATA_BAT_UID,8)));
		    while(true){
		      try{
		        dev.deleteBAT_raw(batData);
		  	  		schedules[pos].tasks.remove(side+":"+Tool.getLong(batData,BAT_DATA_BAT_UID,8));
		  	  		try{
			  		long eventId = server.evtMgr.issueEvent(2,
			  			"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" SS ID:"+
 			  			Long.toHexString(mirror_snap_bas_id[pos][side])+" Del SI ID:"+
		  			  	Long.toHexString(Tool.getLong(batData, BAT_DATA_BAT_UID, 8))+" Successful"
		  						);
					server.issueNewEvent(eventId);
		  	  }catch(Exception e){log.debug("",e);}
		      }catch(EIException e){
		    	  if(e.status==1){
		  			  try{
		    			  Thread.currentThread().sleep(3500);
		    		  }catch(java.lang.InterruptedException ie){}
		    		  continue;
		    	  }
		  		  log.debug("",e);
		  	  	  try{
			  		long eventId = server.evtMgr.issueEvent(3,
			  			"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" SS ID:"+
			  			Long.toHexString(mirror_snap_bas_id[pos][side])+" Del SI ID:"+
		  			  	Long.toHexString(Tool.getLong(batData, BAT_DATA_BAT_UID, 8))+" Failed"	  		);
					server.issueNewEvent(eventId);
		  	  	  }catch(Exception e1){log.debug("",e1);}
		      }
		      break;
		    }
		    log.debug("OUT deleteBAT:"+Long.toHexString(Tool.getLong(batData,BAT_DATA_BAT_UID,8)));
		  }
		  try{
		  if(mirror_snap_bas_id[pos][side]!=-1L && mirror_createNewBAT[pos][side]){
		    	  log.debug("Snapshot Set:0x"+Long.toHexString(mirror_snap_bas_id[pos][side])+" Create new BAT");
		    	  byte[] data=null;
		    	  while(true){
		    		  try{
						  data=dev.createAndGetBAT_raw(mirror_snap_bas_id[pos][side],0L);
					  }catch(EIException e){
						  if(e.status==1){
							  try{
								  Thread.currentThread().sleep(3500);
							  }catch(java.lang.InterruptedException ie){}
							  continue;
						  }
						  throw e;
					  }
					  break;
				  }
		          log.debug("New empty BATid:"+Long.toHexString(Tool.getLong(data, BAT_DATA_BAT_UID, 8)));
		  }
		  }catch(Exception e){
		    	log.debug("",e);
				try{
		  		long eventId = server.evtMgr.issueEvent(3,
		  			"Schedule Name:"+((Rule)(schedules[0].rules.get(0))).name+" SS ID:"+
		  			Long.toHexString(mirror_snap_bas_id[pos][side])+" Create Snapshot Failed"
		  						);
					server.issueNewEvent(eventId);
		  	  }catch(Exception e1){log.debug("",e1);}
		  }
	}
    /**
     * The VSS snapshot is deleted only for a "vss" string that does not contain "backupagent". The
     * agent is closed and cleared in every case.
     */
    public void close(){
    	try{
			if(snapshot_str.indexOf("backupagent")<0 && snapshot_str.indexOf("vss")>=0){
				new SnapshotCmd(agent).vssDelSnap(snapVss);
			}
    	}catch(Exception e){
    		log.debug("",e);
    	}finally{
    		try{
    			agent.close();
    		}catch(Exception e){}
    		agent=null;
    	}
    }
	/**
	 * For example, three BATs with activation times 0, 5 and 9 give {3, 2}.
	 */
	public int[] BASHasBATACount_raw(int pos){
    int[] ret=new int[]{0,0};
    ret[0]=belongBATs[pos].size();
    for (Iterator iter = belongBATs[pos].iterator();iter.hasNext();){
      byte[] batdata=(byte[])iter.next();
      if(Tool.getInt(batdata,BAT_DATA_ACTTIME,4)!=0)
      	ret[1]++;
    }
    return ret;
  }
  /**
   * Returns the first BAT whose activation time is 0, or 0L when none is empty; callers treat 0L
   * as "create one".
   */
  public long BASHasEmptyBAT_raw(int pos){
    for (Iterator iter = belongBATs[pos].iterator();iter.hasNext();){
      byte[] batdata=(byte[])iter.next();
      long batid=Tool.getLong(batdata,BAT_DATA_BAT_UID,8);
      if(Tool.getInt(batdata,BAT_DATA_ACTTIME,4)==0) return batid;
    }
    return 0L;
  }
	/**
	 * A SnapshotException with status 0xFFF4 or 0xFFF6 still counts as ownership; any other
	 * exception reports this host as not the owner.
	 */
	public boolean isDiskOwner(SnapshotCmd snap, int diskNum){
		try {
			snap.checkCluster(diskNum);
		} catch (SnapshotException e) {
			log.debug("",e);
			if(e.status!=0xFFF4&&e.status!=0xFFF6){
				return false;
			}
		} catch (Exception e) {
			log.debug("",e);
			return false;
		}
		return true;
	}
  /**
   * A pair counts as complete when bytes 52-55 are non-zero and bit 0x04 of bytes 34-35 is clear,
   * with both read from the record body refreshed by updateSMPData.
   */
  public boolean isSMPSyncComplete(byte[] smpData){
	return Tool.getInt(smpData, 52, 4)!=0 && (Tool.getInt(smpData,34,2)&0x04)==0 ;
  }
}
