<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in campaign for the promotion server (an ad service, not rebuilt): two apps, one placeholder image each. -->
<apps>
    <app>
        <id>1</id>
        <repeat>2</repeat>
        <image>http://promo.example/images/app1.png</image>
        <package>com.example.redgame</package>
    </app>
    <app>
        <id>2</id>
        <repeat>2</repeat>
        <image>http://promo.example/images/app2.png</image>
        <package>com.example.bluegame</package>
    </app>
</apps>
