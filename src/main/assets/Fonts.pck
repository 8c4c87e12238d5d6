GDPC placeholder: the game build supplies the real Fonts.pck
