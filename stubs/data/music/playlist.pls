[playlist]
File1=song1.ogg
Title1=Remote Song One
Length1=2
File2=/live
Title2=Koplo Live
Length2=-1
NumberOfEntries=2
Version=2
