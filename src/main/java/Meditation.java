/*
 * Runs a countdown meditation timer as a MIDlet. The form first asks for a number of minutes. The
 * submit command converts that number to seconds in the shared time field and starts a chain of
 * one-shot AlarmTask runs on a Timer. Each run redraws the remaining time as mm:ss, decrements
 * time and schedules its successor one second later. Once time drops below zero, the run stops the
 * timer, plays bell.wav and swaps the exit command for bye; both exit commands go through
 * destroyApp, which cancels the timer and closes the player, before notifyDestroyed.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class Meditation extends MIDlet implements CommandListener
{
	private Form form= new Form("Meditation");
    private Command submit=new Command("Nirvana", Command.SCREEN, 1);
    private Command bye=new Command("Bye", Command.EXIT, 1);
    private Command exit=new Command("Samsara", Command.EXIT, 1);
    /**
     * Index of the minutes field, kept so the field can be removed once counting starts.
     */
    private int textfieldIndex;
    /**
     * Index of the countdown StringItem; each tick deletes the item at this index and stores the
     * index of its replacement.
     */
    private int timeItemIndex;
    private int spareIndex;
    private TextField textfield;
    /**
     * Remaining seconds, shared between the command handler and AlarmTask; a negative value marks
     * the countdown as finished.
     */
    private int time;
    private Timer timer;
    private AlarmTask alarmTask;
    private Player player;
    private Display display;
    
    public Meditation()
    {
    	display = Display.getDisplay(this);
    	textfield=new TextField("How long do you want to meditate:","",30,TextField.DECIMAL);
    	form.addCommand(exit);
    	form.addCommand(submit);
    	textfieldIndex=form.append(textfield);
    	form.setCommandListener(this);
    }

    public void startApp()
    {
    	display.setCurrent(form);
    }

    public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		if(timer!=null)
		{
			timer.cancel();
		}
		if(player!=null)
		{
			player.close();
		}
	}

    public void commandAction(Command com, Displayable disp)
    {
    	// Submit is removed from the form below and never added back, so this setup runs only
    	// once.
    	if(com==submit)
    	{
    		timer = new Timer();
    		alarmTask = new AlarmTask(this);
			
    		String timeSelected= textfield.getString();
    		try
    		{
        		// Minutes are stored as seconds; any entry that fails to parse, including an empty
        		// field, or that is negative falls back to 15 minutes (900 s).
        		time=60*(Integer.parseInt(timeSelected));
        		if(time<0)
        		{
        			throw new NumberFormatException(timeSelected);
        		}
    		}
    		catch(Exception ex)
    		{
    			time=60*15;
    		}
    		
			// The first tick, one second from now, redraws the same full time before it
			// decrements, so the item appended below is only the initial view.
			timer.schedule(alarmTask,1000);
    		form.removeCommand(submit);
    		form.delete(textfieldIndex);
			form.setTitle("Meditating...");
			int min=time/60;
			int min_in_sec=min*60;
			// min*60 never exceeds time, so negating the difference gives the leftover seconds: a
			// time of 125 gives min 2, a difference of -5 and sec 5, shown as 02:05.
			int sec=min_in_sec-time;
			if(sec<0)
			{
				sec=-1*sec;
			}
			// These four conditions are mutually exclusive, so exactly one item is appended, with
			// a zero added before any field below 10.
			if(min>=10 && sec>=10)
			{
    			timeItemIndex=form.append(new StringItem(null,"Time remaining\n"+min+":"+sec));
			}
			if(min<10 && sec>=10)
			{
    			timeItemIndex=form.append(new StringItem(null,"Time remaining\n"+0+min+":"+sec));
			}
			if(min>=10 && sec<10)
			{
    			timeItemIndex=form.append(new StringItem(null,"Time remaining\n"+min+":"+0+sec));
			}
			if(min<10 && sec<10)
			{
    			timeItemIndex=form.append(new StringItem(null,"Time remaining\n"+0+min+":"+0+sec));
			}
   		}
    	
    	else if(com==exit || com==bye)
    	{
    		// Stops the timer and the player before the MIDlet reports itself destroyed.
    		destroyApp(false);
    		notifyDestroyed();
    	}
    }
    
    private static class AlarmTask extends TimerTask
    {
    	private final Meditation meditation;
    	private AlarmTask(Meditation meditation)
    	{
    		this.meditation = meditation;
    	}
    	public final void run()
    	{
    		// A time of 0 is still drawn as 00:00 and then decremented to -1, so the finishing
    		// branch runs on the following tick.
    		if(meditation.time>=0)
    		{
    			int min=meditation.time/60;
    			int min_in_sec=min*60;
    			int sec=min_in_sec-meditation.time;

    			if(sec<0)
    			{
    				sec=-1*sec;
    			}

    			// a TimerTask can only be scheduled once, so each tick schedules a fresh one
    			meditation.alarmTask = new AlarmTask(meditation);
    			meditation.form.setTitle("Meditating...");
    			// Relies on timeItemIndex pointing at the current countdown item, which every
    			// branch updates after it appends.
    			meditation.form.delete(meditation.timeItemIndex);
    			if(min>=10 && sec>=10)
    			{
        			meditation.timeItemIndex=meditation.form.append(new StringItem(null,"Time remaining\n"+min+":"+sec));
    			}
    			if(min<10 && sec>=10)
    			{
        			meditation.timeItemIndex=meditation.form.append(new StringItem(null,"Time remaining\n"+0+min+":"+sec));
    			}
    			if(min>=10 && sec<10)
    			{
        			meditation.timeItemIndex=meditation.form.append(new StringItem(null,"Time remaining\n"+min+":"+0+sec));
    			}
    			if(min<10 && sec<10)
    			{
        			meditation.timeItemIndex=meditation.form.append(new StringItem(null,"Time remaining\n"+0+min+":"+0+sec));
    			}
    			
    			System.out.println("Time remaining: "+meditation.time);

    			meditation.time=meditation.time-1;
    			meditation.timer.schedule(meditation.alarmTask,1000);

    		}
    		else
    		{
    			// Nothing is rescheduled here, so the chain ends after this tick and the timer stops.
    			cancel();
    			meditation.timer.cancel();
    			meditation.form.setTitle("Meditation finished.");
    			try
    			{
    				// Loads bell.wav relative to this class; any failure to load or play is only
    				// printed, and the form still switches to its finished state.
    				Player player=Manager.createPlayer(this.getClass().getResourceAsStream("bell.wav"),"audio/x-wav");
    				meditation.player=player;
    				player.prefetch();
    				player.start();

    			}
    			catch(Exception e)
    			{
    				e.printStackTrace();
    			}
        		meditation.form.delete(meditation.timeItemIndex);
    			meditation.timeItemIndex=meditation.form.append(new StringItem(null,":-)"));
        		// From here on, Bye exits through the same path that Samsara used.
        		meditation.form.removeCommand(meditation.exit);
        		meditation.form.addCommand(meditation.bye);
    		}
    	}
    }
    

    
}
