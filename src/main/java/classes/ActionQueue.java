package classes;

import java.util.Vector;

// Pending spawns; an entry is dropped once its head bullet's count (its state) has run out
final class ActionQueue
{
    /**
     * Created on the first addEntry; purge does nothing until then.
     */
    Vector entries = null;

    public final void addEntry(Bullet head, Creature[] tail)
    {
        if (entries == null)
            entries = new Vector(4);

        entries.addElement(new Spawn(head, tail));
    }

    public final void purge()
    {
        if (entries == null)
            return;

        int i = 0;

        // The index only moves on when nothing was removed, because removeElementAt shifts the
        // later entries down.
        while (i < entries.size())
        {
            final Spawn spawn = (Spawn)entries.elementAt(i);

            Bullet head = null;

            if ((head = spawn.head).state == 0)
            {
                // Only the head actor is removed from the level here.
                GameController.instance.level.removeActor(head);
                entries.removeElementAt(i);
            } else
                ++i;
        }
    }
}
